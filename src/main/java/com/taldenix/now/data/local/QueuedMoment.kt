/*
 * Holds one moment's ids, photo file path, optional caption and timestamp.
 */
package com.taldenix.now.data.local

data class QueuedMoment(
    val id: String,
    val squadId: String,
    val userId: String,
    val photoFilePath: String,
    val caption: String?,
    val timestamp: Long
)
