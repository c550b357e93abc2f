/*
 * Holds fixed pieces of UI as top-level composable lambdas: an offline-upload banner, full-screen
 * posting and posted overlays, a warning card, dialog titles, button labels, placeholders, icons
 * and headers for a viewers list. None of them takes parameters or reads state, so each value is
 * built once and can be passed into a slot as is, without a new lambda on every recomposition. The
 * receiver type of each lambda decides where it fits. RowScope values go into row-based button
 * content, AnimatedVisibilityScope values go into animated-visibility content, LazyItemScope
 * values go into lazy-list items, and plain lambdas go into receiverless slots.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldenix.now.ui.theme.NowError
import com.taldenix.now.ui.theme.NowGray300
import com.taldenix.now.ui.theme.NowGray400
import com.taldenix.now.ui.theme.NowGray500
import com.taldenix.now.ui.theme.NowGray600
import com.taldenix.now.ui.theme.NowWarning

import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft
import compose.icons.tablericons.Check
import compose.icons.tablericons.ChevronDown
import compose.icons.tablericons.CloudUpload
import compose.icons.tablericons.Crown
import compose.icons.tablericons.X

/**
 * The Row sets only padding, with no background, shape or width. Any surface behind the banner and
 * its overall width come from the place where it is used.
 */
val offlineQueueBanner: @Composable () -> Unit = { Row(
    modifier = Modifier
        .padding(horizontal = 14.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
    // Icon
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.08f)),
        contentAlignment = Alignment.Center
    ) {
        // The 18dp icon sits centered in a 36dp circle that is filled with 8% white, which leaves
        // a 9dp ring of tint around the glyph.
        Icon(
            imageVector = TablerIcons.CloudUpload,
            contentDescription = "Offline Queue",
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
    }

    // weight(1f) is only available because this lambda runs inside the Row's RowScope content. The
    // text column takes all the width left after the 36dp icon and the 12dp gap.
    Column(modifier = Modifier.weight(1f)) {
        Text(
            text = "Moment Queued Offline",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The secondary line uses a dimmer gray and a smaller size, 11sp against 13sp, so it reads
        // below the title.
        Text(
            text = "Will automatically upload when internet is restored.",
            color = NowGray400,
            fontSize = 11.sp
        )
    }
} }

/**
 * No size modifier is set here, so the Icon's own default size applies.
 */
val postPreviewBackIcon: @Composable () -> Unit = { Icon(
    imageVector = TablerIcons.ArrowLeft,
    contentDescription = "Back",
    tint = NowGray300
) }

/**
 * The AnimatedVisibilityScope receiver is not used in the body. Whatever enter and exit
 * transitions the caller gives apply to the whole card. The modifier order matters. Clip and
 * background share the 24dp shape, the border is drawn over that, and padding comes last so the
 * 32dp and 24dp insets sit inside the border.
 */
val strikeWarning: @Composable AnimatedVisibilityScope.() -> Unit = { Box(
    modifier = Modifier
        .clip(RoundedCornerShape(24.dp))
        .background(Color.Black.copy(alpha = 0.9f))
        .border(2.dp, NowWarning, RoundedCornerShape(24.dp))
        .padding(horizontal = 32.dp, vertical = 24.dp),
    contentAlignment = Alignment.Center
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Explicit color, weight and alignment take precedence over the matching fields of the
        // theme's headlineMedium style, so only its size and other unset fields come from the
        // theme.
        Text(
            text = "POST OR DIE.",
            color = NowWarning,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            style = androidx.compose.material3.MaterialTheme.typography.headlineMedium
        )
        Spacer(modifier = Modifier.height(8.dp))
        // 70% white keeps this line visibly below the warning-colored headline.
        Text(
            text = "No escape until you post.",
            color = Color.White.copy(alpha = 0.7f),
            textAlign = TextAlign.Center,
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
        )
    }
} }

val deleteButtonText: @Composable RowScope.() -> Unit = { Text(
    text = "Delete",
    color = NowError,
    fontWeight = FontWeight.Bold
) }

val cancelButtonText: @Composable RowScope.() -> Unit = { Text(
    text = "Cancel",
    color = NowGray400
) }

val deleteDialogTitle: @Composable () -> Unit = { Text(
    text = "Delete Squad?",
    color = Color.White,
    fontWeight = FontWeight.Bold
) }

/**
 * The overlay covers the full area available to it at 80% black, which is darker than the 70%
 * posting overlay.
 */
val postedOverlay: @Composable AnimatedVisibilityScope.() -> Unit = { androidx.compose.foundation.layout.Box(
    modifier = Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.8f))
        .clickable(enabled = false) { }, // Block interactions
    contentAlignment = Alignment.Center
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The check mark is drawn in a 100dp warning-colored circle. The 60dp black icon leaves a
        // 20dp margin on each side.
        Box(
            modifier = Modifier
                .size(100.dp)
                .clip(CircleShape)
                .background(NowWarning),
            contentAlignment = Alignment.Center
        ) {
             Icon(
                imageVector = TablerIcons.Check,
                contentDescription = "Success",
                modifier = Modifier.size(60.dp),
                tint = Color.Black
            )
        }
        Spacer(modifier = Modifier.height(24.dp))
        // The 2sp letterSpacing matches the posting overlay, which keeps the two states visually
        // consistent.
        Text(
            text = "MOMENT POSTED!",
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 2.sp,
            style = androidx.compose.material3.MaterialTheme.typography.headlineSmall
        )
        // The top padding on the Text itself gives the 8dp gap here, instead of a Spacer as used
        // above.
        Text(
            text = "You're safe for another 24h.",
            modifier = Modifier.padding(top = 8.dp),
            color = NowGray400,
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
        )
    }
} }

val postingOverlay: @Composable AnimatedVisibilityScope.() -> Unit = { Box(
    modifier = Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.7f))
        .clickable(enabled = false) {}, // Intercept touches
    contentAlignment = Alignment.Center
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // No progress value is passed, so the indicator spins indeterminately until the overlay is
        // removed.
        CircularProgressIndicator(color = NowWarning)
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "POSTING...",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
            style = androidx.compose.material3.MaterialTheme.typography.titleMedium
        )
    }
} }

/**
 * Several children in a RowScope lambda are laid out horizontally by the enclosing Row. The icon
 * has a null contentDescription because the adjacent "Approve" text already labels the action.
 */
val approveButtonContent: @Composable RowScope.() -> Unit = { Icon(
    imageVector = TablerIcons.Check,
    contentDescription = null,
    modifier = Modifier.size(15.dp)
)
Spacer(modifier = Modifier.width(4.dp))
Text(
    text = "Approve",
    fontSize = 13.sp,
    fontWeight = FontWeight.Bold
) }

/**
 * This mirrors the approve content with the same 15dp icon and 4dp gap. The only visible
 * difference is SemiBold weight, against Bold, which marks it as the secondary choice.
 */
val rejectButtonContent: @Composable RowScope.() -> Unit = { Icon(
    imageVector = TablerIcons.X,
    contentDescription = null,
    modifier = Modifier.size(15.dp)
)
Spacer(modifier = Modifier.width(4.dp))
Text(
    text = "Reject",
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold
) }

/**
 * No color is set, so the label takes the content color supplied by the surrounding button.
 */
val closeButtonText: @Composable RowScope.() -> Unit = { Text(
    text = "Close",
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold
) }

/**
 * The Box has no size of its own. It wraps the 24dp icon, and centering only matters if the caller
 * gives it a larger size.
 */
val noCaptainIcon: @Composable () -> Unit = {     androidx.compose.foundation.layout.Box(contentAlignment = Alignment.Center) {
        Icon(
            imageVector = TablerIcons.Crown,
            contentDescription = "No Captain",
            modifier = Modifier.size(24.dp),
            tint = NowGray500 // Grayed out
        )
    } }

/**
 * Small 4dp by 1dp padding keeps the 9sp badge tight. Any badge background must come from outside,
 * since none is set here.
 */
val nicknameBadgeText: @Composable () -> Unit = {     Text(
        text = "24h",
        modifier = Modifier
            .padding(horizontal = 4.dp, vertical = 1.dp),
        color = NowGray300,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
    ) }

/**
 * This value is a plain lambda, not a RowScope one, so it fits a receiverless slot. The vertical
 * 13dp padding gives the content its height.
 */
val doneButtonContent: @Composable () -> Unit = {    
    Box(
        modifier = Modifier
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "Done",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

val reportBackIcon: @Composable () -> Unit = { Icon(
    imageVector = TablerIcons.ArrowLeft,
    contentDescription = "Back",
    modifier = Modifier.size(16.dp),
    tint = Color.White
) }

/**
 * White text, not gray, distinguishes this cancel label from cancelButtonText.
 */
val reportCancelButtonText: @Composable RowScope.() -> Unit = { Text(
    "Cancel",
    color = Color.White,
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold
) }

val reportDetailsPlaceholder: @Composable () -> Unit = { Text(
    text = "Describe what happened or provide context...",
    color = NowGray500,
    fontSize = 12.sp
) }

val reportBackButtonText: @Composable RowScope.() -> Unit = { Text(
    text = "Back",
    color = NowGray300,
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold
) }

/**
 * softWrap false with maxLines 1 keeps "Submit Report" on a single line. If the button is too
 * narrow, the text is cut off rather than wrapped.
 */
val submitReportButtonText: @Composable RowScope.() -> Unit = { Text(
    text = "Submit Report",
    color = Color.Black,
    fontSize = 13.sp,
    fontWeight = FontWeight.Bold,
    softWrap = false,
    maxLines = 1
) }

val nicknameDialogTitle: @Composable () -> Unit = { Text(
    text = "Set 24h Nickname",
    color = Color.White,
    fontWeight = FontWeight.Bold,
    style = androidx.compose.material3.MaterialTheme.typography.titleMedium
) }

/**
 * The darkest gray in this file is used, so the hint reads clearly as a placeholder.
 */
val nicknamePlaceholder: @Composable () -> Unit = { Text("Enter nickname", color = NowGray600) }

val saveNicknameButtonText: @Composable RowScope.() -> Unit = { Text("Save", color = Color.White, fontWeight = FontWeight.Bold) }

val clearNicknameButtonText: @Composable RowScope.() -> Unit = { Text("Clear", color = NowGray400) }

val captionPlaceholder: @Composable () -> Unit = { Text(
    text = "Add an optional caption...",
    color = NowGray500
) }

/**
 * Color and weight are left unset, so both come from the button that hosts the label.
 */
val retakeButtonText: @Composable RowScope.() -> Unit = { Text("RETAKE") }

val postItButtonText: @Composable RowScope.() -> Unit = { Text("POST IT", fontWeight = FontWeight.Bold) }

val closeViewerIcon: @Composable () -> Unit = { Icon(
    imageVector = TablerIcons.X,
    contentDescription = "Close",
    tint = Color.White
) }

/**
 * The chevron-down icon shares the "Close" description with closeViewerIcon, so assistive tech
 * announces both the same way.
 */
val closePanelIcon: @Composable () -> Unit = { Icon(
    imageVector = TablerIcons.ChevronDown,
    contentDescription = "Close",
    tint = Color.White
) }

/**
 * The LazyItemScope receiver means this is meant to be passed as the content of a lazy-list item.
 * 50% white marks it as a section label.
 */
val seenByHeader: @Composable LazyItemScope.() -> Unit = { Text(
    text = "Seen by",
    color = Color.White.copy(alpha = 0.5f),
    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
) }

/**
 * The 8dp spacer is emitted within the same item as the label, so the gap moves with this header.
 */
val notSeenYetHeader: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp))
    Text(
        text = "Not seen yet",
        color = Color.White.copy(alpha = 0.5f),
        style = androidx.compose.material3.MaterialTheme.typography.bodySmall
    ) }

/**
 * fillMaxWidth with 32dp padding centers the message across the whole list width when there are no
 * rows to show.
 */
val noViewersYetText: @Composable LazyItemScope.() -> Unit = { Box(
    modifier = Modifier.fillMaxWidth().padding(32.dp),
    contentAlignment = Alignment.Center
) {
    Text(text = "No viewers yet", color = NowGray500)
} }

/**
 * Only the weight is set. Color comes from the host button, like the other RowScope labels in this
 * file that leave it unset.
 */
val postNowButtonText: @Composable RowScope.() -> Unit = { Text(text = "POST NOW", fontWeight = FontWeight.Bold) }
