package com.taldenix.now

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * The launcher activity (the widget opens it too). Its whole content is `NowTheme { NowApp() }`;
 * FirebaseApp and WorkManager are set up by the manifest before it starts.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = `ComposableSingletons$MainActivityKt`.`lambda$-95258480`)
    }
}
