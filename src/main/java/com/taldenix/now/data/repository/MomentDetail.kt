package com.taldenix.now.data.repository

/**
 * One moment of a squad member. ratings maps rater userId to score; timestamp is the upload time
 * in epoch milliseconds.
 */
data class MomentDetail(
    val id: String,
    val userId: String,
    val photoUrl: String,
    val caption: String? = null,
    val timestamp: Long = 0L,
    val seenBy: List<String> = emptyList(),
    val ratings: Map<String, Int> = emptyMap(),
    val averageRating: Float = 0f
)
