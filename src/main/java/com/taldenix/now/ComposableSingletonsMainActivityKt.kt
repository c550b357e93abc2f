/*
 * Holds the app's fixed Compose content lambdas as properties of one object, so each lambda is
 * built once and the same instance is handed out on every access. The entries are app roots,
 * button labels, list headers, dialog text, icons and preview bodies. Entries typed with a
 * RowScope or LazyItemScope parameter match slots that pass that scope, but they ignore it.
 * themedNowAppContent reuses nowAppContent, and the two preview entries call screens with no-op
 * callbacks and fixed sample values.
 */
@file:Suppress("CouldBeComposable", "ktlint:standard:function-naming", "ObjectPropertyName")

package com.taldenix.now

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldenix.now.presentation.screen.squad.NsfwBadge
import com.taldenix.now.ui.theme.NowTheme
import com.taldenix.now.ui.theme.NowAccent

import compose.icons.TablerIcons
import compose.icons.tablericons.CirclePlus

internal object ComposableSingletonsMainActivityKt {
    /**
     * Bare app root without a theme; themedNowAppContent is the variant wrapped in NowTheme.
     */
    internal val nowAppContent: @Composable (() -> Unit) =
        { NowApp() }
    /**
     * Reads nowAppContent only when invoked, so NowTheme supplies its theme around NowApp.
     */
    internal val themedNowAppContent: @Composable (() -> Unit) =
        { NowTheme(nowAppContent) }
    /**
     * Pill-shaped handle. The 4dp bar plus 12dp padding above and below takes 28dp of height.
     * Clipping comes before the background, so the white fill at 20% alpha is rounded at both
     * ends.
     */
    internal val squadSwitcherDragHandle: @Composable (() -> Unit) =
        {
            Box(
                modifier =
                   Modifier.
                        padding(vertical = 12.dp).width(36.dp).height(4.dp)
                        .clip(CircleShape).background(Color.White.copy(alpha = 0.20f)),
            )
        }
    /**
     * Bold 15sp label with no explicit color, so it takes the color supplied by the enclosing
     * button.
     */
    internal val quitButtonText: @Composable ((RowScope) -> Unit) =
        {
            androidx.compose.material3
                .Text(
                    text = "Quit",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
        }
    /**
     * Fixed white at 85% alpha and SemiBold, which keeps it visually weaker than the Bold Quit
     * label.
     */
    internal val ignoreButtonText: @Composable ((RowScope) -> Unit) =
        {
            androidx.compose.material3
                .Text(
                    text = "Ignore",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
        }
    /**
     * Divider and title row for the 18+ section. Both use 24dp horizontal padding, so their edges
     * line up.
     */
    internal val nsfwSectionHeader: @Composable ((LazyItemScope) -> Unit) =
        {
            HorizontalDivider(
               Modifier
                    .padding(
                        horizontal = 24.dp,
                        vertical = 12.dp,
                    ),
                color = Color.White.copy(alpha = 0.08f),
            )

            Row(
               Modifier
                    .padding(
                        horizontal = 24.dp,
                        vertical = 8.dp,
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // titleMedium supplies size and line height, while color and weight are overridden
                // here.
                androidx.compose.material3
                    .Text(
                        text = "18+ Communities",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                // Sits 8dp after the title because of the row's spacedBy arrangement, and is
                // centered vertically with it.
                NsfwBadge(size = 18.dp)
            }
        }
    /**
     * Uses the same accent color and Medium weight as joinSquadHeadline, so the two entries look
     * alike.
     */
    internal val createSquadHeadline: @Composable (() -> Unit) =
        {
            androidx.compose.material3
                .Text(
                    text = "Create a New Squad",
                    color = NowAccent,
                    fontWeight = FontWeight.Medium,
                )
        }
    /**
     * Uses the same CirclePlus image as joinSquadIcon. Only contentDescription tells the two apart
     * for accessibility services.
     */
    internal val createSquadIcon: @Composable (() -> Unit) =
        {
            androidx.compose.material3.Icon(
                imageVector = TablerIcons.CirclePlus,
                contentDescription = "Create Squad",
                tint = NowAccent,
            )
        }
    internal val joinSquadHeadline: @Composable (() -> Unit) =
        {
            androidx.compose.material3
                .Text(
                    text = "Join a Squad",
                    color = NowAccent,
                    fontWeight = FontWeight.Medium,
                )
        }
    internal val joinSquadIcon: @Composable (() -> Unit) =
        {
            androidx.compose.material3.Icon(
                imageVector = TablerIcons.CirclePlus,
                contentDescription = "Join Squad",
                tint = NowAccent,
            )
        }
    /**
     * Black text in labelLarge style, whereas logInButtonText uses bodyLarge at 45% white.
     */
    internal val getStartedButtonText: @Composable ((RowScope) -> Unit) =
        {
            androidx.compose.material3
                .Text(
                    text = "Get Started.",
                    color = Color.Black,
                    style = MaterialTheme.typography.labelLarge,
                )
        }
    /**
     * The lower alpha and body style make this label quieter than the Get Started label.
     */
    internal val logInButtonText: @Composable ((RowScope) -> Unit) =
        {
            androidx.compose.material3
                .Text(
                    text = "Log In.",
                    color = Color.White.copy(alpha = 0.45f),
                    style = MaterialTheme.typography.bodyLarge,
                )
        }
    /**
     * Same labelLarge style as Get Started, but white instead of black.
     */
    internal val joinSquadButtonText: @Composable ((RowScope) -> Unit) =
        {
            androidx.compose.material3
                .Text(
                    text = "Join a Squad.",
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge,
                )
        }
    /**
     * The excuse-dialog entries set only their text and take all styling from the surrounding
     * theme and component defaults.
     */
    internal val excuseSubmitButtonText: @Composable ((RowScope) -> Unit) =
        { androidx.compose.material3.Text("Submit") }
    internal val excuseCancelButtonText: @Composable ((RowScope) -> Unit) =
        { androidx.compose.material3.Text("Cancel") }
    internal val excuseDialogTitle: @Composable (() -> Unit) =
        { androidx.compose.material3.Text("Submit Excuse") }
    internal val excusePlaceholder: @Composable (() -> Unit) =
        { androidx.compose.material3.Text("Why did you miss the moment?") }
    /**
     * Only this label sets a weight explicitly, making it Bold.
     */
    internal val unlockButtonText: @Composable ((RowScope) -> Unit) =
        { androidx.compose.material3.Text("Unlock", fontWeight = FontWeight.Bold) }
    /**
     * Empty lambdas let the screen render without doing anything when buttons are pressed.
     */
    internal val getStartedPreviewContent: @Composable (() -> Unit) =
        { NowGetStartedScreen(onGetStartedClick = {}, onLogInClick = {}) }
    /**
     * Fixed sample username and squad name, with no-op handlers for all three actions.
     */
    internal val dashboardPreviewContent: @Composable (() -> Unit) =
        {
            NowDashboardScreen(
                username = "alex",
                squadName = "Design Team",
                onCreateSquad = {},
                onJoinSquad = {},
                onSettingsClick = {},
            )
        }
}
