/*
 * Holds composable lambdas for the logged-in sessions screen: intro and empty-state text, an
 * active badge, log-out button labels, confirmation dialog titles and text, and a back icon. Each
 * property is built once when the object initializes, so callers that pass these properties get
 * the same lambda instance on every recomposition. The receiver types decide where each fits:
 * LazyItemScope for lazy list items, RowScope for button content, and no receiver for plain slots
 * such as dialog titles or Surface content.
 */
package com.taldenix.now.presentation.screen.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldenix.now.ui.theme.NowError
import com.taldenix.now.ui.theme.NowGray300
import com.taldenix.now.ui.theme.NowGray400
import com.taldenix.now.ui.theme.NowGray500
import com.taldenix.now.ui.theme.NowSurfaceVariant

import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft
import compose.icons.tablericons.Logout

/**
 * Stateless composable lambdas shared by the where-logged-in screen, created once
 * and referenced by name at every call site.
 */
internal object ComposableSingletons {
    /**
     * The LazyItemScope receiver lets this be passed directly as lazy list item content.
     */
    internal val sessionsIntroText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Review all devices that are currently logged in to your account. You can log out of any sessions you don't recognize.",
            color = NowGray400,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Passes the fixed label to SectionHeader and adds no styling of its own.
     */
    internal val thisDeviceHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("THIS DEVICE")
    }

    /**
     * It draws no background, so the white dot and white text show only against whatever surface
     * the caller wraps around it.
     */
    internal val activeBadge: @Composable () -> Unit = {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Clipping before background limits the fill to the circle, giving a 6dp dot; with
            // background first, a square would be painted.
            Box(
                Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(Color.White)
            )
            // The explicit 9.sp and Bold take precedence over the matching values in labelSmall,
            // while the rest of that style still applies.
            Text(
                "ACTIVE",
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    /**
     * The reference to noOtherSessionsText is read only when this lambda runs, after the object has
     * finished initializing, so it can point to a property declared below. Reading it outside the
     * lambda body would get null.
     */
    internal val noOtherSessionsCard: @Composable LazyItemScope.() -> Unit = {
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = NowSurfaceVariant,
            content = noOtherSessionsText
        )
    }

    /**
     * Having no receiver matches Surface's content parameter, which is why this lambda, unlike the
     * list-item ones, has no LazyItemScope.
     */
    internal val noOtherSessionsText: @Composable () -> Unit = {
        Text(
            "No other active login sessions.",
            Modifier.padding(20.dp), color = NowGray500,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * The RowScope receiver matches a button's content slot, and the text uses the error color
     * instead of the button's default content color.
     */
    internal val logOutSessionButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "Log Out",
            color = NowError,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * The icon has a null content description, so accessibility services skip it and the following
     * text supplies the meaning; the spacer puts 8dp between them.
     */
    internal val logOutAllOtherDevicesButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            TablerIcons.Logout,
            null,
            Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text("Log Out All Other Devices", fontWeight = FontWeight.Bold)
    }

    /**
     * Title for the dialog that confirms logging out a single device.
     */
    internal val logOutDeviceDialogTitle: @Composable () -> Unit = {
        Text(
            "Log out device?",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Confirm label for the single-device dialog, paired with the cancel label below.
     */
    internal val logOutDeviceConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text("Log Out", fontWeight = FontWeight.Bold)
    }

    internal val logOutDeviceCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = NowGray400)
    }

    /**
     * Title for the dialog that confirms logging out every other device.
     */
    internal val logOutAllDialogTitle: @Composable () -> Unit = {
        Text(
            "Log out all other devices?",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Body text for the log-out-all dialog, spelling out that the current device keeps its
     * session.
     */
    internal val logOutAllDialogText: @Composable () -> Unit = {
        Text(
            "This will remove all sessions except your current device.",
            color = NowGray300,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Confirm label for the log-out-all dialog, paired with the cancel label below.
     */
    internal val logOutAllConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text("Log Out All", fontWeight = FontWeight.Bold)
    }

    internal val logOutAllCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = NowGray400)
    }

    /**
     * The icon has no accompanying text, so its "Back" content description is the label screen
     * readers announce.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            TablerIcons.ArrowLeft,
            contentDescription = "Back",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
}
