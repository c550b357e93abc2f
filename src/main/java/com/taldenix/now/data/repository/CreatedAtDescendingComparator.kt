/*
 * Orders Firestore documents newest first by their createdAt timestamp.
 */
package com.taldenix.now.data.repository

import com.google.firebase.firestore.DocumentSnapshot

import kotlin.comparisons.compareValues

private class CreatedAtDescendingComparator : Comparator<DocumentSnapshot> {
    override fun compare(a: DocumentSnapshot, b: DocumentSnapshot): Int {
        // A missing createdAt counts as 0, so those documents sort last.
        val aTime = a.getTimestamp("createdAt")?.toDate()?.time ?: 0L
        val bTime = b.getTimestamp("createdAt")?.toDate()?.time ?: 0L
        // Arguments are swapped, so later times come first.
        return compareValues(bTime, aTime)
    }
}
