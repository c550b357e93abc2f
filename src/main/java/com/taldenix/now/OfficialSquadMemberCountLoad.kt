/*
 * Suspends while it hands the official squad member count load to the view model.
 */
package com.taldenix.now

import com.taldenix.now.presentation.NowViewModel

suspend fun loadOfficialSquadMemberCountOnce(viewModel: NowViewModel) {
    viewModel.loadOfficialSquadMemberCount()
}
