/*
 * Maps a lazy list index to an item key by applying key to the report at that position.
 */
package com.taldenix.now.presentation.screen.moderation

import com.taldenix.now.domain.model.ModerationReport

class CategoryReportsKey(
    private val key: (ModerationReport) -> Any,
    private val items: List<ModerationReport>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
