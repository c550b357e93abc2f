/*
 * Provides fixed content for a phone-number field and a country-picker sheet: a placeholder, a
 * small rounded bar, a search placeholder and a search icon. Each one is a top-level composable
 * lambda built once, so callers reuse the same instance as slot content. None of them takes
 * parameters, so the text and colors can only be changed by editing these values.
 */
package com.taldenix.now.presentation.screen.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.taldenix.now.ui.theme.NowGray500
import com.taldenix.now.ui.theme.NowGray700

import compose.icons.TablerIcons
import compose.icons.tablericons.Search

internal val phoneNumberPlaceholder: @Composable () -> Unit = {
    Text("Phone number", color = Color.White.copy(alpha = 0.25f))
}

/**
 * Draws a 36×4 dp bar. The 2 dp corner radius is half its height, so the ends are fully rounded.
 * Padding comes before size, clip and background, so the 12 dp and 8 dp gaps stay uncolored and
 * the bar takes 24 dp of height in total.
 */
internal val countrySheetHandle: @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .padding(top = 12.dp, bottom = 8.dp)
            .size(width = 36.dp, height = 4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(NowGray700)
    )
}

internal val searchPlaceholder: @Composable () -> Unit = {
    Text("Search country or code…", color = NowGray500)
}

/**
 * A null contentDescription makes accessibility services treat the icon as decorative.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = TablerIcons.Search,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = NowGray500
    )
}
