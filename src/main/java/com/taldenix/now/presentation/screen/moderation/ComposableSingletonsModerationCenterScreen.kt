/*
 * Holds fixed Compose UI pieces for a moderation screen: header icons, dialog icons, titles and
 * body text, and button labels for 7-day bans, permanent bans, content deletion, closing the audit
 * log, and a story view. Each property is a lambda stored once in a Kotlin object, so every read
 * returns the same instance. A composable that receives one therefore sees an unchanged parameter
 * across recompositions. Slot lambdas are plain `@Composable () -> Unit`, while button labels take
 * a RowScope receiver to match Material3 button content. No property shares state with another or
 * depends on call order.
 */
package com.taldenix.now.presentation.screen.moderation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft
import compose.icons.tablericons.Ban
import compose.icons.tablericons.Clock
import compose.icons.tablericons.History
import compose.icons.tablericons.Trash
import compose.icons.tablericons.X

import com.taldenix.now.ui.theme.NowError
import com.taldenix.now.ui.theme.NowGray300
import com.taldenix.now.ui.theme.NowGray400

/**
 * Cached composable lambdas used by the moderation center screen.
 */
@Suppress(names = ["RedundantVisibilityModifier", "PropertyName", "TopLevelPropertyNaming"])
public object ComposableSingletonsModerationCenterScreen {
  /**
   * An 18 dp white arrow whose only label for screen readers is the "Back" content description.
   */
  internal val backIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = TablerIcons.ArrowLeft,
      contentDescription = "Back",
      modifier = Modifier.size(18.dp),
      tint = Color.White
    )
  }

  /**
   * Copies the back icon's 18 dp size and white tint as separate values, so editing one leaves the
   * other unchanged.
   */
  internal val auditLogsIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = TablerIcons.History,
      contentDescription = "Audit Logs",
      modifier = Modifier.size(18.dp),
      tint = Color.White
    )
  }

  /**
   * Only the weight is set, so the text colour comes from the enclosing button's content colour
   * rather than from this lambda.
   */
  internal val sevenDayBanConfirmButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Confirm 7-Day Ban", fontWeight = FontWeight.Bold)
  }

  /**
   * The three "Cancel" lambdas (here, permanentBanCancelButtonText, deleteContentCancelButtonText)
   * are separate values, so restyling one leaves the others unchanged.
   */
  internal val sevenDayBanCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Cancel", color = NowGray400)
  }

  internal val sevenDayBanDialogIcon: @Composable () -> Unit = @Composable {
    // The null contentDescription makes the icon decorative, so accessibility services skip it.
    // The tint is a literal colour, unlike the NowError used by the other dialog icons, so
    // retheming NowError does not reach it.
    Icon(imageVector = TablerIcons.Clock, contentDescription = null, tint = Color(0xFFD97706))
  }

  internal val sevenDayBanDialogTitle: @Composable () -> Unit = @Composable {
    Text("Apply 7-Day Ban?", color = Color.White, fontWeight = FontWeight.Bold)
  }

  /**
   * Like the 7-day confirm label, this leaves the colour unset, so it follows the button.
   */
  internal val permanentBanConfirmButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Permanent Ban", fontWeight = FontWeight.Bold)
  }

  internal val permanentBanCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Cancel", color = NowGray400)
  }

  /**
   * The ban and delete dialog icons share NowError, so changing that theme colour changes both.
   */
  internal val permanentBanDialogIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = TablerIcons.Ban, contentDescription = null, tint = NowError)
  }

  internal val permanentBanDialogTitle: @Composable () -> Unit = @Composable {
    Text("Permanently Ban User?", color = Color.White, fontWeight = FontWeight.Bold)
  }

  internal val deleteContentConfirmButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Delete Content", fontWeight = FontWeight.Bold)
  }

  internal val deleteContentCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Cancel", color = NowGray400)
  }

  internal val deleteContentDialogIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = TablerIcons.Trash, contentDescription = null, tint = NowError)
  }

  internal val deleteContentDialogTitle: @Composable () -> Unit = @Composable {
    Text("Delete Reported Post?", color = Color.White, fontWeight = FontWeight.Bold)
  }

  /**
   * This is the only dialog body text in this object, and its message covers two effects: deleting
   * the content and resolving the report.
   */
  internal val deleteContentDialogText: @Composable () -> Unit = @Composable {
    Text("Delete this reported content from the squad feed and resolve this report?", color =
        NowGray300)
  }

  internal val auditLogCloseButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Close", color = Color.White)
  }

  /**
   * Emits no UI, so a required title slot gets a non-null value but stays visually empty.
   */
  internal val storyDialogEmptyTitle: @Composable () -> Unit = @Composable {
  }

  internal val storyCloseIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = TablerIcons.X,
      contentDescription = "Close",
      modifier = Modifier.size(18.dp),
      tint = Color.White
    )
  }

  /**
   * The story labels fix white at 12 sp instead of inheriting the button colour, so the button's
   * content colour does not change them.
   */
  internal val storyDeletePostButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Delete Post", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }

  internal val storySevenDayBanButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("7D Ban", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }

  internal val storyPermaBanButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Perma Ban", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }
}
