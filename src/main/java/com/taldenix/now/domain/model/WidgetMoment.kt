package com.taldenix.now.domain.model

import kotlinx.serialization.Serializable

/** A single moment entry as seen by the widget. */
@Serializable
data class WidgetMoment(
    val id: String,
    val username: String,
    val thumbnailUrl: String?,
    val blurLevel: Int = 0,
    val isPinned: Boolean = false,
)
