/*
 * Maps a lazy list index to a content type by applying contentType to the report at that position.
 */
package com.taldenix.now.presentation.screen.moderation

import com.taldenix.now.domain.model.ModerationReport

class CategoryReportsContentType(
    private val contentType: (ModerationReport) -> Any?,
    private val items: List<ModerationReport>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
