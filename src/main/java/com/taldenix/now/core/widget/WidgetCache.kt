/*
 * Keeps the widget's last image URL, username and squad name in private SharedPreferences. save
 * writes all three in one edit, and load returns them only when all three are present.
 */
package com.taldenix.now.core.widget

import android.content.Context

/** Last moment the widget showed, so the next update can draw it before fetching. */
object WidgetCache {
    private const val PREFS_NAME = "now_widget_cache"
    private const val KEY_IMAGE_URL = "image_url"
    private const val KEY_USERNAME = "username"
    private const val KEY_SQUAD_NAME = "squad_name"

    fun save(context: Context, imageUrl: String, username: String, squadName: String) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later load in the same process sees the new values.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_IMAGE_URL, imageUrl)
            .putString(KEY_USERNAME, username)
            .putString(KEY_SQUAD_NAME, squadName)
            .apply()
    }

    /** Returns (imageUrl, username, squadName), or null when nothing has been saved. */
    fun load(context: Context): Triple<String, String, String>? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If any one of the three keys is missing, load returns null even when the other two are
        // saved.
        val imageUrl = prefs.getString(KEY_IMAGE_URL, null) ?: return null
        val username = prefs.getString(KEY_USERNAME, null) ?: return null
        val squadName = prefs.getString(KEY_SQUAD_NAME, null) ?: return null
        return Triple(imageUrl, username, squadName)
    }
}
