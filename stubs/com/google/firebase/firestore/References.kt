// Stand-in for the unavailable Firebase SDK artifact com.google.firebase:firebase-firestore: queries and
// references over the in-memory database of FirebaseFirestore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    private val collectionPath: String,
    private val filters: List<(Fields) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Int = Int.MAX_VALUE
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun with(filter: ((Fields) -> Boolean)?, order: Pair<String, Direction>? = null, limit: Int = max) =
        Query(db, collectionPath, filters + listOfNotNull(filter), orders + listOfNotNull(order), limit)

    // A filter on a field never matches documents without that field.
    private fun where(field: String, test: (Any?) -> Boolean) = with({ d -> lookup(d, field).let { it !== MISSING && test(it) } })

    private fun range(field: String, value: Any, ok: (Int) -> Boolean) =
        norm(value).let { v -> where(field) { x -> rank(x) == rank(v) && ok(compare(x, v)) } }

    fun whereEqualTo(field: String, value: Any?) = norm(value).let { v -> where(field) { same(it, v) } }

    fun whereIn(field: String, values: List<Any?>) = values.map(::norm).let { vs -> where(field) { x -> vs.any { same(x, it) } } }

    fun whereArrayContains(field: String, value: Any) = norm(value).let { v -> where(field) { x -> x is List<*> && x.any { same(it, v) } } }

    fun whereGreaterThan(field: String, value: Any) = range(field, value) { it > 0 }

    fun whereGreaterThanOrEqualTo(field: String, value: Any) = range(field, value) { it >= 0 }

    fun whereLessThan(field: String, value: Any) = range(field, value) { it < 0 }

    fun whereLessThanOrEqualTo(field: String, value: Any) = range(field, value) { it <= 0 }

    /** Like Firestore, ordering by a field leaves out documents without it. */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        with({ lookup(it, field) !== MISSING }, field to direction)

    /**
     * Zero or negative limits are not rejected here, unlike in the Firestore SDK, which throws
     * IllegalArgumentException. Here a zero limit gives no rows.
     */
    fun limit(limit: Long) = with(null, limit = limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())

    /**
     * The source is ignored, so CACHE and SERVER both read the one in-memory store at once.
     */
    fun get(source: Source = Source.DEFAULT): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.watch(::snapshot, { s -> s.documents.map { it.reference.path to it.data } }, listener)

    internal fun snapshot(): QuerySnapshot {
        val tieDescending = orders.lastOrNull()?.second == Direction.DESCENDING
        val rows = db.children(collectionPath).filter { (_, d) -> filters.all { it(d) } }.sortedWith { a, b ->
            orders.firstNotNullOfOrNull { (f, dir) ->
                compare(lookup(a.second, f), lookup(b.second, f)).let { if (dir == Direction.DESCENDING) -it else it }.takeIf { it != 0 }
            } ?: a.first.compareTo(b.first).let { if (tieDescending) -it else it }
        }
        return QuerySnapshot(rows.take(max).map { (p, d) -> QueryDocumentSnapshot(DocumentReference(db, p), d) })
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, val path: String) : Query(db, path) {
    val id: String get() = path.substringAfterLast('/')

    fun document(): DocumentReference = document(autoId())

    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        val write = ref.set(data)
        return if (write.isSuccessful) Tasks.forResult(ref) else Tasks.forException(write.exception!!)
    }

    private fun autoId() = (1..20).map { ID_CHARS.random() }.joinToString("")

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(internal val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    val parent: CollectionReference get() = CollectionReference(db, path.substringBeforeLast('/'))

    fun collection(collectionPath: String) = CollectionReference(db, "$path/$collectionPath")

    fun get(source: Source = Source.DEFAULT): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Any): Task<Void> = db.commit(listOf(setWrite(data, null)))

    fun set(data: Any, options: SetOptions): Task<Void> = db.commit(listOf(setWrite(data, options)))

    fun update(data: Map<String, Any?>): Task<Void> = db.commit(listOf(updateWrite(data)))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        update(pairs(field, value, moreFieldsAndValues))

    fun delete(): Task<Void> = db.commit(listOf(Write(path) { null }))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.watch(::snapshot, { it.data }, listener)

    internal fun snapshot() = DocumentSnapshot(this, db.read(path))

    /**
     * Only maps are accepted as data; any other object fails the cast, while the Firestore SDK
     * also maps plain objects to fields.
     */
    internal fun setWrite(data: Any, options: SetOptions?) =
        Write(path) { old -> write(if (options != null) old else null, data as Map<*, *>, options != null) }

    internal fun updateWrite(data: Map<String, Any?>) = Write(path) { old ->
        update(old ?: throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND), data)
    }

    override fun equals(other: Any?) = other is DocumentReference && other.path == path

    override fun hashCode() = path.hashCode()

    override fun toString() = "DocumentReference($path)"
}
