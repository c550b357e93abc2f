/*
 * Sets up the launcher activity. It installs a Coil image loader that can also read base64 data,
 * then sets the Compose content.
 */
package com.taldenix.now

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import coil.Coil
import coil.ImageLoader
import com.taldenix.now.core.util.Base64Fetcher

/**
 * The launcher activity (the widget opens it too). Its whole content is `NowTheme { NowApp() }`;
 * FirebaseApp and WorkManager are set up by the manifest before it starts.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Avatars and moments are base64 data URIs; Coil's default loader has no fetcher for them.
        Coil.setImageLoader(ImageLoader.Builder(this).components {
            // Both factories are registered because an image model may arrive either as a String
            // or as a Uri.
            add(Base64Fetcher.StringFactory(), String::class.java)
            add(Base64Fetcher.UriFactory(), Uri::class.java)
        }.build())
        // The loader is installed before setContent, so the first composition's images already go
        // through it.
        setContent(content = ComposableSingletonsMainActivityKt.themedNowAppContent)
    }
}
