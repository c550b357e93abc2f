/*
 * Defines the two capture modes with display text; the constant's name is the value persisted by
 * AppSettingsPreferences.
 */
package com.taldenix.now.data.local

/**
 * Camera mode preference persisted by the user.
 */
enum class CameraMode(val title: String, val description: String) {
    /**
     * Also the fallback whenever the stored value is missing or unrecognized.
     */
    IN_APP(
        title = "In-App Camera",
        description = "Built-in camera for fast, seamless moment capture with filters"
    ),
    EXTERNAL(
        title = "Outside Camera",
        description = "Launches your device's native camera app for live photo capture"
    )
}
