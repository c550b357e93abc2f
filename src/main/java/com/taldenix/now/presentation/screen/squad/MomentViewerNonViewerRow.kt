/*
 * Adds one lazy-list item for each member in nonViewerItems, drawn as a ViewerRow with false as
 * its second argument.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import com.taldenix.now.data.repository.SquadMemberDetail

internal fun LazyListScope.momentViewerNonViewerRows(
    nonViewerItems: List<SquadMemberDetail>,
) {
    items(nonViewerItems) { nonViewer ->
        ViewerRow(nonViewer, false)
    }
}
