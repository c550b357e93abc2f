/*
 * Supplies fixed Compose UI pieces for a report detail sheet: a drag handle plus labels for ban,
 * unban, delete and dismiss buttons. Each lambda is built once as an object property and reused on
 * every read. The drag handle nests the empty dragHandleBarContent lambda as its Surface content.
 */
package com.taldenix.now.presentation.screen.moderation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldenix.now.ui.theme.NowGray400

/**
 * Cached composable lambdas used by the moderation report detail sheet.
 */
@Suppress(names = ["RedundantVisibilityModifier", "PropertyName", "TopLevelPropertyNaming"])
public object ComposableSingletonsModerationReportDetailSheet {
  /**
   * Emits nothing, so the Surface in reportSheetDragHandle draws only its own shape and fill.
   */
  internal val dragHandleBarContent: @Composable () -> Unit = @Composable {
  }

  internal val reportSheetDragHandle: @Composable () -> Unit = @Composable {
    // A 4 dp bar with 8 dp of padding above and below takes 20 dp of height. The 2 dp corner
    // radius is half the 4 dp height, which gives the bar fully rounded ends, and the fill is
    // white at 0.2 alpha.
    Surface(
            modifier = Modifier.padding(vertical = 8.dp).size(
        width = 32.dp,
 height = 4.dp
      ),
            shape = RoundedCornerShape(2.dp),
            color = Color.White.copy(alpha = 0.2f),
            content = dragHandleBarContent
    )
  }

  /**
   * The ban labels use 12 sp bold, one size up from the 11 sp unban, delete and dismiss labels.
   */
  internal val sevenDayBanButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "7-Day Ban", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }

  internal val permaBanButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Perma Ban", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }

  internal val unbanButtonText: @Composable RowScope.() -> Unit = @Composable {
    // This is the only black label here; the others are white or NowGray400.
    Text(text = "Unban User", color = Color.Black, fontSize = 11.sp, fontWeight =
        FontWeight.Bold)
  }

  internal val deletePostButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Delete Post", color = Color.White, fontSize = 11.sp, fontWeight =
        FontWeight.SemiBold)
  }

  internal val dismissButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Dismiss", color = NowGray400, fontSize = 11.sp, fontWeight =
        FontWeight.SemiBold)
  }
}
