/*
 * Lets Coil show images stored inline as base64 data URIs without any network access. Each factory
 * checks its model with isBase64DataUri and returns null on no match, so Coil moves on to its next
 * fetcher. fetch decodes the payload into an in-memory source and takes the MIME type from the URI
 * header.
 */
package com.taldenix.now.core.util

import android.net.Uri
import android.util.Base64
import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options
import okio.Buffer

/**
 * Coil fetcher for images stored inline as base64 data URIs (`data:image/jpeg;base64,...`, as
 * written by [MediaCompressor]).
 */
class Base64Fetcher(
    private val dataUri: String,
    private val options: Options,
) : Fetcher {

    override suspend fun fetch(): FetchResult {
        val header = dataUri.substringBefore(',')
        // Everything after the first comma is decoded, and a malformed payload makes Base64.decode
        // throw, so the request fails.
        val bytes = Base64.decode(dataUri.substringAfter(','), Base64.DEFAULT)
        // For a data:image/jpeg;base64 header the MIME type is image/jpeg. A header of only
        // data:;base64 gives null, so the decoder detects the format itself.
        return SourceResult(
            source = ImageSource(Buffer().write(bytes), options.context),
            mimeType = header.removePrefix("data:").substringBefore(';').ifBlank { null },
            dataSource = DataSource.MEMORY,
        )
    }

    /** Takes String data that is a base64 data URI. */
    class StringFactory : Fetcher.Factory<String> {
        override fun create(data: String, options: Options, imageLoader: ImageLoader): Fetcher? {
            if (!isBase64DataUri(data)) return null
            return Base64Fetcher(data, options)
        }
    }

    /** Takes Uri data with the `data` scheme (Coil maps String models to Uri first). */
    class UriFactory : Fetcher.Factory<Uri> {
        override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? {
            val value = data.toString()
            if (!isBase64DataUri(value)) return null
            return Base64Fetcher(value, options)
        }
    }

    private companion object {
        /**
         * Only the header before the first comma must end in ;base64, so image data URIs match
         * while plain-text data URIs do not.
         */
        fun isBase64DataUri(value: String): Boolean =
            value.startsWith("data:") && value.substringBefore(',').endsWith(";base64")
    }
}
