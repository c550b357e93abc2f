/*
 * Holds fixed pieces of the squad settings UI as object properties: icons, icon-and-label rows for
 * buttons, and titles plus confirm and cancel labels for the edit-name, transfer, remove, restore,
 * delete and leave dialogs. Each lambda is a val of an object, so it is created once and every
 * read returns the same instance. None of them takes parameters or reads state, so each one draws
 * identical content every time it runs. Lambdas with a RowScope receiver can only be passed where
 * a RowScope receiver is expected, such as a Material3 Button content slot; the others fit plain
 * composable slots.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.taldenix.now.ui.theme.NowError
import com.taldenix.now.ui.theme.NowGray400
import com.taldenix.now.ui.theme.NowGray500

import compose.icons.TablerIcons
import compose.icons.tablericons.CircleCheck
import compose.icons.tablericons.Copy
import compose.icons.tablericons.Crown
import compose.icons.tablericons.Logout
import compose.icons.tablericons.Pencil
import compose.icons.tablericons.Share
import compose.icons.tablericons.ShieldCheck
import compose.icons.tablericons.Trash
import compose.icons.tablericons.UserX

/** Shared static composable content of the squad settings screen. */
internal object ComposableSingletonsSquadSettingsScreenKt {
  /**
   * Icon-only content at 16 dp. Unlike the icons drawn beside a label in this object, it has a
   * content description, so screen readers announce the action.
   */
  internal val copyInviteCodeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = TablerIcons.Copy,
      contentDescription = "Copy Invite Code",
      modifier = Modifier.size(16.dp),
      tint = Color.White
    )
  }

  /**
   * Same size and tint as the copy icon, so the two invite-code actions match.
   */
  internal val shareInviteCodeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = TablerIcons.Share,
      contentDescription = "Share Invite Code",
      modifier = Modifier.size(16.dp),
      tint = Color.White
    )
  }

  /**
   * The icon's description is null because the Text in the same row names the action. A 6 dp
   * Spacer separates icon and text, and labelMedium keeps the label smaller than the 18 dp-icon
   * buttons further down.
   */
  internal val editDetailsButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = TablerIcons.Pencil,
      contentDescription = null,
      modifier = Modifier.size(14.dp),
      tint = Color.White
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
      text = "Edit Details",
      color = Color.White,
      fontWeight = FontWeight.SemiBold,
      style = MaterialTheme.typography.labelMedium
    )
  }

  /**
   * Builds its own Row with spacedBy(12.dp), so no Spacer is needed between icon and text. The
   * icon stays white while the message uses NowGray400.
   */
  internal val allMembersActiveRow: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      Icon(
        imageVector = TablerIcons.CircleCheck,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Color.White
      )
      Text(
        text = "All squad members are active.",
        color = NowGray400,
        style = MaterialTheme.typography.bodyMedium
      )
    }
  }

  /**
   * Uses an 18 dp icon with an 8 dp gap. No typography style is set, so the text keeps the ambient
   * text style and only its weight and color change.
   */
  internal val verifySquadButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = TablerIcons.CircleCheck,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = Color.White
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
      text = "Verify Squad",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Icon and text are both tinted NowError, which sets this action apart from the white verify
   * button.
   */
  internal val deleteSquadButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = TablerIcons.Trash,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = NowError
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
      text = "Delete Squad",
      color = NowError,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Same layout and NowError tint as the delete content, with only the icon and label changed.
   */
  internal val leaveSquadButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = TablerIcons.Logout,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = NowError
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
      text = "Leave Squad",
      color = NowError,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Plain () -> Unit, so it suits slots with no RowScope receiver, such as a dialog title.
   */
  internal val editNameDialogTitle: @Composable () -> Unit = {
    Text(
      text = "Edit Squad Name",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Gray label text for the squad name input.
   */
  internal val squadNameLabel: @Composable () -> Unit = {
    Text(
      text = "Squad Name",
      color = NowGray500
    )
  }

  /**
   * No color is set, so Material3 Text falls back to the content color supplied by the enclosing
   * button. The Cancel lambdas set NowGray400 instead.
   */
  internal val saveNameButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Save",
      fontWeight = FontWeight.Bold
    )
  }

  internal val editNameCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      color = NowGray400
    )
  }

  /**
   * Each confirmation dialog below uses the same trio: a white bold title, a bold confirm label
   * with no color, and a gray Cancel label.
   */
  internal val transferDialogTitle: @Composable () -> Unit = {
    Text(
      text = "Transfer Ownership?",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  internal val transferButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Transfer",
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Draws the same output as every other Cancel lambda here but is a separate instance, so
   * restyling Cancel means editing each one.
   */
  internal val transferCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      color = NowGray400
    )
  }

  /**
   * Title for the remove-member confirmation.
   */
  internal val removeDialogTitle: @Composable () -> Unit = {
    Text(
      text = "Remove Member?",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  internal val removeButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Remove",
      fontWeight = FontWeight.Bold
    )
  }

  internal val removeCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      color = NowGray400
    )
  }

  /**
   * Title for the restore-member confirmation.
   */
  internal val restoreDialogTitle: @Composable () -> Unit = {
    Text(
      text = "Restore Member?",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  internal val restoreButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Restore",
      fontWeight = FontWeight.Bold
    )
  }

  internal val restoreCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      color = NowGray400
    )
  }

  /**
   * Title for the delete-squad confirmation.
   */
  internal val deleteDialogTitle: @Composable () -> Unit = {
    Text(
      text = "Delete Squad?",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  internal val deleteButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Delete",
      fontWeight = FontWeight.Bold
    )
  }

  internal val deleteCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      color = NowGray400
    )
  }

  /**
   * Title for the leave-squad confirmation.
   */
  internal val leaveDialogTitle: @Composable () -> Unit = {
    Text(
      text = "Leave Squad?",
      color = Color.White,
      fontWeight = FontWeight.Bold
    )
  }

  internal val leaveButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Leave",
      fontWeight = FontWeight.Bold
    )
  }

  internal val leaveCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      color = NowGray400
    )
  }

  /**
   * Unlike the transfer and remove icons, this one has a RowScope receiver, so it can only go
   * where a RowScope lambda is accepted.
   */
  internal val restoreMemberIcon: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = TablerIcons.ShieldCheck,
      contentDescription = "Restore member",
      modifier = Modifier.size(18.dp),
      tint = Color.White
    )
  }

  /**
   * White at 0.85 alpha, which renders slightly dimmer than the fully white icons.
   */
  internal val transferLeadershipIcon: @Composable () -> Unit = {
    Icon(
      imageVector = TablerIcons.Crown,
      contentDescription = "Transfer leadership",
      modifier = Modifier.size(16.dp),
      tint = Color.White.copy(alpha = 0.85f)
    )
  }

  /**
   * NowError at 0.8 alpha, a softer red than the full NowError used on the delete and leave
   * buttons.
   */
  internal val removeMemberIcon: @Composable () -> Unit = {
    Icon(
      imageVector = TablerIcons.UserX,
      contentDescription = "Remove member",
      modifier = Modifier.size(18.dp),
      tint = NowError.copy(alpha = 0.8f)
    )
  }
}
