/*
 * Builds the lambda a lazy list calls with an item scope and an index. The index picks the session
 * from items, so it must be within the bounds of items or the lookup throws. The scope argument is
 * ignored.
 */
package com.taldenix.now.presentation.screen.account

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taldenix.now.data.repository.UserSession
import com.taldenix.now.ui.theme.NowSurfaceVariant

import java.text.SimpleDateFormat

/**
 * Item content for one logged-in session: a full-width rounded card holding the session details.
 */
fun WhereLoggedInSessionItem(
    items: List<UserSession>,
    dateFormat: SimpleDateFormat,
    sessionToLogout: MutableState<UserSession?>
): @Composable (LazyItemScope, Int) -> Unit = @Composable ItemContent@{ _, idx ->
    val session = items[idx]
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = NowSurfaceVariant
    ) {
        // Every item receives the same dateFormat and sessionToLogout instances, so all rows share
        // one pending-logout state.
        WhereLoggedInSessionContent(session, dateFormat, sessionToLogout)
    }
}
