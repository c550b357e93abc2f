/*
 * Supplies the content of a logout button row: a 20 dp logout icon and a bold label, both tinted
 * NowError and separated by a 10 dp gap.
 */
package com.taldenix.now.presentation.screen.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldenix.now.ui.theme.NowError

import compose.icons.TablerIcons
import compose.icons.tablericons.Logout

/**
 * Being an object, it holds one shared lambda instance for every caller; the RowScope receiver
 * means the lambda can only be invoked inside a row scope, such as a material3 Button's content
 * slot.
 */
object ComposableSingletonsAccountCenterScreenKt {
  // Content of the "Log Out" button: logout icon, spacing and label.
  internal val logOutButtonContent: @Composable RowScope.() -> Unit = {
    Icon(TablerIcons.Logout, null, Modifier.size(20.dp), NowError)
    Spacer(Modifier.width(10.dp))
    Text("Log Out", color = NowError, fontSize = 15.sp, fontWeight = FontWeight.Bold)
  }
}
