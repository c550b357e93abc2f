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
   * Each value is built once and held by this object, so callers get the same lambda instance on
   * every recomposition. Icon descriptions here are read aloud by accessibility services, so keep
   * them matching the action.
   */
  internal val `lambda-1`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = TablerIcons.ArrowLeft,
      contentDescription = "Back",
      modifier = Modifier.size(18.dp),
      tint = Color.White
    )
  }

  internal val `lambda-2`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = TablerIcons.History,
      contentDescription = "Audit Logs",
      modifier = Modifier.size(18.dp),
      tint = Color.White
    )
  }

  /**
   * The RowScope receiver matches Row-based content slots such as button content.
   */
  internal val `lambda-3`: @Composable RowScope.() -> Unit = @Composable {
    Text("Confirm 7-Day Ban", fontWeight = FontWeight.Bold)
  }

  /**
   * The three "Cancel" lambdas (here, lambda-8, lambda-12) are separate values, so restyling one
   * leaves the others unchanged.
   */
  internal val `lambda-4`: @Composable RowScope.() -> Unit = @Composable {
    Text("Cancel", color = NowGray400)
  }

  internal val `lambda-5`: @Composable () -> Unit = @Composable {
    // A null description marks the icon as decorative, so screen readers skip it. The literal ARGB
    // colour does not follow the theme tokens used elsewhere.
    Icon(imageVector = TablerIcons.Clock, contentDescription = null, tint = Color(0xFFD97706))
  }

  internal val `lambda-6`: @Composable () -> Unit = @Composable {
    Text("Apply 7-Day Ban?", color = Color.White, fontWeight = FontWeight.Bold)
  }

  internal val `lambda-7`: @Composable RowScope.() -> Unit = @Composable {
    Text("Permanent Ban", fontWeight = FontWeight.Bold)
  }

  internal val `lambda-8`: @Composable RowScope.() -> Unit = @Composable {
    Text("Cancel", color = NowGray400)
  }

  internal val `lambda-9`: @Composable () -> Unit = @Composable {
    Icon(imageVector = TablerIcons.Ban, contentDescription = null, tint = NowError)
  }

  internal val `lambda-10`: @Composable () -> Unit = @Composable {
    Text("Permanently Ban User?", color = Color.White, fontWeight = FontWeight.Bold)
  }

  internal val `lambda-11`: @Composable RowScope.() -> Unit = @Composable {
    Text("Delete Content", fontWeight = FontWeight.Bold)
  }

  internal val `lambda-12`: @Composable RowScope.() -> Unit = @Composable {
    Text("Cancel", color = NowGray400)
  }

  internal val `lambda-13`: @Composable () -> Unit = @Composable {
    Icon(imageVector = TablerIcons.Trash, contentDescription = null, tint = NowError)
  }

  internal val `lambda-14`: @Composable () -> Unit = @Composable {
    Text("Delete Reported Post?", color = Color.White, fontWeight = FontWeight.Bold)
  }

  internal val `lambda-15`: @Composable () -> Unit = @Composable {
    Text("Delete this reported content from the squad feed and resolve this report?", color =
        NowGray300)
  }

  internal val `lambda-16`: @Composable RowScope.() -> Unit = @Composable {
    Text("Close", color = Color.White)
  }

  /**
   * Renders nothing, for a slot that needs a composable but shows no content.
   */
  internal val `lambda-17`: @Composable () -> Unit = @Composable {
  }

  internal val `lambda-18`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = TablerIcons.X,
      contentDescription = "Close",
      modifier = Modifier.size(18.dp),
      tint = Color.White
    )
  }

  /**
   * Action labels share white 12.sp bold styling. Change all three together to keep the buttons
   * uniform.
   */
  internal val `lambda-19`: @Composable RowScope.() -> Unit = @Composable {
    Text("Delete Post", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }

  internal val `lambda-20`: @Composable RowScope.() -> Unit = @Composable {
    Text("7D Ban", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }

  internal val `lambda-21`: @Composable RowScope.() -> Unit = @Composable {
    Text("Perma Ban", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }
}
