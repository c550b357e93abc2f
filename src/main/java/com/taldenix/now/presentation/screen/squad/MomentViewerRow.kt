/*
 * Adds one lazy-list item for each viewer of the current moment, drawn as a ViewerRow with true
 * and that viewer's rating.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import com.taldenix.now.data.repository.MomentDetail
import com.taldenix.now.data.repository.SquadMemberDetail

internal fun LazyListScope.momentViewerRows(
    viewerItems: List<SquadMemberDetail>,
    currentMoment: MomentDetail,
) {
    // The rating is looked up in the moment's ratings by the viewer's userId.
    items(viewerItems) { viewer ->
        ViewerRow(viewer, true, currentMoment.ratings[viewer.userId])
    }
}
