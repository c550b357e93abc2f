package com.taldenix.now.presentation.screen.moderation

// Default content type for the reports list: every item gets no content type.
internal object CategoryReportsNullContentType : (Any) -> Any? {
    /**
     * A null type puts every item in one reuse group.
     */
    override fun invoke(item: Any): Any? {
        return null
    }
}
