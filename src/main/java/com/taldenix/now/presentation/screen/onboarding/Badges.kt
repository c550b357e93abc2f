/*
 * Draws the premium and verified badges as colored circles with a centered icon. Both go through
 * one private helper that takes the size, the colors, the icon and the accessibility label.
 */
package com.taldenix.now.presentation.screen.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

import com.taldenix.now.ui.theme.NowAccent
import com.taldenix.now.ui.theme.NowWarning

import compose.icons.TablerIcons
import compose.icons.tablericons.Check
import compose.icons.tablericons.Crown

@Composable
fun PremiumBadge(size: Dp) = Badge(size, NowWarning, TablerIcons.Crown, "Premium", Color.Black)

@Composable
fun VerifiedBadge(size: Dp) = Badge(size, NowAccent, TablerIcons.Check, "Verified", Color.White)

/** A filled circle with the icon at 60% of its size. */
@Composable
private fun Badge(size: Dp, color: Color, icon: ImageVector, description: String, tint: Color) {
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(color),
        contentAlignment = Alignment.Center
    ) {
        // For an 18 dp badge the icon is 10.8 dp, leaving 3.6 dp on each side; the description is
        // the label that screen readers announce.
        Icon(imageVector = icon, contentDescription = description, modifier = Modifier.size(size * 0.6f), tint = tint)
    }
}
