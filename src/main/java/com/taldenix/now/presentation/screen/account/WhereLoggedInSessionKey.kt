package com.taldenix.now.presentation.screen.account

import com.taldenix.now.data.repository.UserSession

/**
 * Maps a list index to the key of the session at that index.
 */
fun WhereLoggedInSessionKey(key: (UserSession) -> Any, items: List<UserSession>): (Int) -> Any = {
    key(items[it])
}
