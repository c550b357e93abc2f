/*
 * Declares fully opaque ARGB colour constants (alpha FF in every value), which the theme's dark
 * colour scheme draws on, plus a grey ramp numbered 200 to 900.
 */
package com.taldenix.now.ui.theme

import androidx.compose.ui.graphics.Color

val NowBlack = Color(0xFF000000)
val NowAccent = Color(0xFFC6FF3D)
val NowError = Color(0xFFFF453A)
val NowWarning = Color(0xFFFFB020)
val NowSurfaceVariant = Color(0xFF1C1C1E)

val NowGray200 = Color(0xFFE5E5E5)
val NowGray300 = Color(0xFFD4D4D4)
val NowGray400 = Color(0xFFA3A3A3)
val NowGray500 = Color(0xFF737373)
val NowGray600 = Color(0xFF525252)
val NowGray700 = Color(0xFF404040)
val NowGray800 = Color(0xFF262626)
val NowGray900 = Color(0xFF171717)
