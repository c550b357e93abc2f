package com.taldenix.now.presentation.screen.account

import com.taldenix.now.data.repository.UserSession

/**
 * Maps a list index to the content type of the session at that index.
 */
fun WhereLoggedInSessionContentType(
    contentType: (UserSession) -> Any?,
    items: List<UserSession>
): (Int) -> Any? = {
    contentType(items[it])
}
