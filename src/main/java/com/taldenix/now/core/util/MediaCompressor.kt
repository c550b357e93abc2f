/*
 * Makes a content Uri into a JPEG data URI small enough to store in a Firestore document. The
 * stream is opened twice: first to read only the dimensions and pick a power-of-two subsample,
 * then to decode at that reduced size. After that an exact scale and JPEG encoding produce the
 * base64 string, and any exception is logged and turned into null.
 */
package com.taldenix.now.core.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Images are stored in Firestore as JPEG data URIs (`data:image/jpeg;base64,...`), which
 * [Base64Fetcher] turns back into images.
 */
object MediaCompressor {
    const val DATA_URI_PREFIX = "data:image/jpeg;base64,"

    /**
     * Decodes the image at [uri], scales it so its longer side is at most [maxSize] pixels, and
     * returns it as a JPEG data URI at [quality]; null when the image cannot be read.
     */
    suspend fun compressUriToBase64(context: Context, uri: Uri, maxSize: Int, quality: Int): String? =
        withContext(Dispatchers.IO) {
            try {
                val resolver = context.contentResolver
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // A bounds-only decode always returns null; only a missing stream ends here.
                (resolver.openInputStream(uri) ?: return@withContext null).use { BitmapFactory.decodeStream(it, null, bounds) }
                // Power-of-two subsampling keeps the decoded bitmap near the target size.
                var sampleSize = 1
                // Example with a 4000-pixel long side and maxSize 1080: 4000/2 = 2000 ≥ 1080 gives
                // sample 2, then 4000/4 = 1000 < 1080 stops, so the decode is about 2000 pixels
                // and never smaller than maxSize. A failed bounds read leaves outWidth at -1, and
                // the loop does not run.
                while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSize) {
                    sampleSize *= 2
                }
                val decoded = resolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                } ?: return@withContext null

                val longer = maxOf(decoded.width, decoded.height)
                // Continuing the example, scale = 1080/2000 = 0.54 turns 2000x1500 into 1080x810,
                // and coerceAtLeast(1) keeps very thin images at least one pixel wide.
                val scaled = if (longer > maxSize) {
                    val scale = maxSize.toFloat() / longer
                    Bitmap.createScaledBitmap(
                        decoded,
                        (decoded.width * scale).toInt().coerceAtLeast(1),
                        (decoded.height * scale).toInt().coerceAtLeast(1),
                        true
                    )
                } else {
                    decoded
                }

                val out = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
                // NO_WRAP keeps the base64 text on one line, with no newlines inside the stored
                // string.
                DATA_URI_PREFIX + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            } catch (e: Exception) {
                Log.e("MediaCompressor", "Failed to compress $uri", e)
                null
            }
        }
}
