// Stand-in for the unavailable Firebase SDK artifact com.google.firebase:firebase-firestore: read results.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

open class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Fields?) {
    val id: String get() = reference.id

    fun exists() = fields != null

    /**
     * The stored map itself is handed out rather than a fresh copy as the Firestore SDK gives.
     * Each write stores a new map, so later writes leave it unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    open val data: Map<String, Any>? get() = fields as Map<String, Any>?

    /** [field] may be a dotted path into nested maps, as in Firestore. */
    fun contains(field: String) = lookup(fields, field) !== MISSING

    fun get(field: String): Any? = lookup(fields, field).takeIf { it !== MISSING }

    fun getString(field: String) = get(field) as String?

    fun getLong(field: String) = (get(field) as Number?)?.toLong()

    fun getDouble(field: String) = (get(field) as Number?)?.toDouble()

    fun getBoolean(field: String) = get(field) as Boolean?

    fun getTimestamp(field: String) = get(field) as Timestamp?

    fun getDate(field: String): Date? = getTimestamp(field)?.toDate()
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Fields) : DocumentSnapshot(reference, fields) {
    override val data: Map<String, Any> get() = super.data!!
}

class QuerySnapshot internal constructor(private val docs: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = docs

    val isEmpty: Boolean get() = docs.isEmpty()

    fun size() = docs.size

    override fun iterator() = docs.iterator()
}
