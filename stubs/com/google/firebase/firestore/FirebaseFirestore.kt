// Stand-in for the unavailable Firebase SDK artifact com.google.firebase:firebase-firestore: an in-memory
// database in this process (documents as maps, one global lock, tasks completed synchronously).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.util.TreeMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

internal typealias Fields = Map<String, Any?>

/** One document write: the new content from the old one (null = absent). */
internal class Write(val path: String, val change: (Fields?) -> Fields?)

class FirebaseFirestore private constructor() {
    internal val lock = Any()
    private val docs = TreeMap<String, Fields>()
    private val watches = mutableListOf<Watch<*>>()

    init { loadSeed() }

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun document(documentPath: String) = DocumentReference(this, documentPath)

    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> {
        val (result, events) = try {
            // The function runs once, on the calling thread and under one global lock, so it never
            // retries. The Firestore SDK runs it in the background and retries on contention. The
            // returned Task is already complete.
            synchronized(lock) { Transaction().let { t -> function.apply(t) to apply(t.writes) } }
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
        events.forEach { it() }
        return Tasks.forResult(result)
    }

    /** Stand-in only: drops all documents and listeners and loads the seed data again. */
    fun clearForTests() {
        synchronized(lock) { docs.clear(); watches.clear() }
        loadSeed()
    }

    internal fun read(path: String): Fields? = synchronized(lock) { docs[path] }

    internal fun children(collectionPath: String): List<Pair<String, Fields>> = synchronized(lock) {
        docs.subMap("$collectionPath/", "$collectionPath/\uffff").filterKeys { it.indexOf('/', collectionPath.length + 1) < 0 }.toList()
    }

    internal fun commit(writes: List<Write>): Task<Void> {
        val events = try { synchronized(lock) { apply(writes) } } catch (e: Exception) { return Tasks.forException(e) }
        events.forEach { it() }
        return Tasks.forResult(null)
    }

    // All writes or none; returns the listener calls due, made by the caller outside the lock.
    private fun apply(writes: List<Write>): List<() -> Unit> {
        val staged = LinkedHashMap<String, Fields?>()
        for (w in writes) staged[w.path] = w.change(if (w.path in staged) staged[w.path] else docs[w.path])
        staged.forEach { (p, d) -> if (d == null) docs.remove(p) else docs[p] = d }
        return watches.mapNotNull { it.poll() }
    }

    internal fun <T> watch(read: () -> T, state: (T) -> Any?, listener: EventListener<T>): ListenerRegistration {
        val w = Watch(read, state, listener)
        // The first snapshot and every later change reach the listener synchronously, on the
        // thread that registers or writes. The Firestore SDK delivers events asynchronously, by
        // default on the main thread.
        synchronized(lock) { watches += w; w.poll() }?.invoke()
        return ListenerRegistration { w.active = false; synchronized(lock) { watches -= w } }
    }

    internal class Watch<T>(val read: () -> T, val state: (T) -> Any?, val listener: EventListener<T>) {
        @Volatile var active = true
        @Volatile private var version = 0
        private var last: Any? = Unit

        // A call made stale by a newer one (a listener that wrote again) is skipped.
        fun poll(): (() -> Unit)? {
            val value = read()
            val s = state(value)
            if (s == last) return null
            last = s
            val v = ++version
            return { if (active && v == version) listener.onEvent(value, null) }
        }
    }

    // Seed file: { "collection/path": { "docId": { fields } } }; {"__timestamp": seconds} is a Timestamp.
    @Suppress("UNCHECKED_CAST")
    private fun loadSeed() {
        // Every new instance, and every clearForTests call, starts from the documents in the
        // firestore_seed.json resource, if it exists, rather than from data held by a backend.
        val text = FirebaseFirestore::class.java.getResourceAsStream("/firestore_seed.json")?.use { it.readBytes().decodeToString() } ?: return
        synchronized(lock) {
            for ((collection, ds) in Json.parseToJsonElement(text).jsonObject) {
                for ((id, fields) in ds.jsonObject) docs["$collection/$id"] = fromJson(fields) as Fields
            }
        }
    }

    private fun fromJson(e: JsonElement): Any? = when (e) {
        is JsonNull -> null
        is JsonObject -> e["__timestamp"]?.let { Timestamp(it.jsonPrimitive.long, 0) } ?: e.mapValues { fromJson(it.value) }
        is JsonArray -> e.map(::fromJson)
        is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.double
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic fun getInstance(): FirebaseFirestore = shared
    }
}

class Transaction internal constructor() {
    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    internal val writes = mutableListOf<Write>()

    private fun add(w: Write): Transaction { writes += w; return this }

    /**
     * Reads see committed data, not this transaction's own earlier writes, and may follow writes,
     * which the Firestore SDK rejects with an error.
     */
    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.snapshot()

    fun set(documentRef: DocumentReference, data: Any) = add(documentRef.setWrite(data, null))

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions) = add(documentRef.setWrite(data, options))

    fun update(documentRef: DocumentReference, data: Map<String, Any?>) = add(documentRef.updateWrite(data))

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?) =
        add(documentRef.updateWrite(pairs(field, value, moreFieldsAndValues)))

    fun delete(documentRef: DocumentReference) = add(Write(documentRef.path) { null })
}

abstract class FieldValue internal constructor() {
    internal abstract fun apply(old: Any?): Any?

    companion object {
        internal val DELETED = Any()

        private fun of(f: (Any?) -> Any?) = object : FieldValue() { override fun apply(old: Any?) = f(old) }

        @JvmStatic fun delete(): FieldValue = of { DELETED }

        // The time is taken on this device when the write is applied, not set by the server as in
        // Firestore.
        @JvmStatic fun serverTimestamp(): FieldValue = of { Timestamp.now() }

        @JvmStatic fun arrayUnion(vararg elements: Any?): FieldValue = of { old ->
            elements.map(::norm).fold((old as? List<*>).orEmpty()) { l, e -> if (l.any { same(it, e) }) l else l + e }
        }

        @JvmStatic fun arrayRemove(vararg elements: Any?): FieldValue = of { old ->
            val gone = elements.map(::norm)
            (old as? List<*>).orEmpty().filter { x -> gone.none { same(x, it) } }
        }

        @JvmStatic fun increment(l: Long): FieldValue = of { old -> if (old is Long) old + l else if (old is Number) old.toDouble() + l else l }

        @JvmStatic fun increment(d: Double): FieldValue = of { old -> ((old as? Number)?.toDouble() ?: 0.0) + d }
    }
}

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic fun merge(): SetOptions = MERGE
    }
}

enum class Source { DEFAULT, SERVER, CACHE }

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {
    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED,
        RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS,
        UNAUTHENTICATED
    }
}

// ── Values: Int -> Long, Float -> Double, Date -> Timestamp; maps and lists copied on write ──

internal val MISSING = Any()

@Suppress("UNCHECKED_CAST")
internal fun Any?.asFields() = this as? Fields

internal fun norm(v: Any?): Any? = when (v) {
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    is java.util.Date -> Timestamp(v)
    is Map<*, *> -> write(null, v, false)
    is Iterable<*> -> v.map(::norm)
    is Array<*> -> v.map(::norm)
    is Enum<*> -> v.name
    else -> v
}

/** set (keys are field names): [merge] keeps other fields and merges nested maps. */
internal fun write(base: Fields?, data: Map<*, *>, merge: Boolean): Fields =
    LinkedHashMap(base.orEmpty()).also { out -> data.forEach { (k, v) -> put(out, k as String, v, merge) } }

/** update (keys are dotted field paths). */
internal fun update(base: Fields, data: Map<String, Any?>): Fields =
    data.entries.fold(base) { d, (k, v) -> putPath(d, k.split('.'), v) }

private fun putPath(base: Fields?, parts: List<String>, v: Any?): Fields = LinkedHashMap(base.orEmpty()).also { out ->
    if (parts.size == 1) put(out, parts[0], v, false) else out[parts[0]] = putPath(out[parts[0]].asFields(), parts.drop(1), v)
}

private fun put(out: MutableMap<String, Any?>, key: String, v: Any?, merge: Boolean) {
    when (v) {
        is FieldValue -> v.apply(out[key]).let { if (it === FieldValue.DELETED) out.remove(key) else out[key] = it }
        is Map<*, *> -> out[key] = write(if (merge) out[key].asFields() else null, v, merge)
        else -> out[key] = norm(v)
    }
}

internal fun pairs(field: String, value: Any?, more: Array<out Any?>): Map<String, Any?> =
    linkedMapOf(field to value).apply { more.toList().chunked(2).forEach { (k, v) -> put(k as String, v) } }

internal fun lookup(fields: Fields?, path: String): Any? =
    path.split('.').fold<String, Any?>(fields) { m, p -> if (m is Map<*, *> && m.containsKey(p)) m[p] else return MISSING }

// Firestore's order of value types, then values within a type.
internal fun rank(v: Any?) = when (v) {
    null -> 0; is Boolean -> 1; is Number -> 2; is Timestamp -> 3; is String -> 4
    is DocumentReference -> 5; is List<*> -> 6; is Map<*, *> -> 7; else -> 8
}

internal fun compare(a: Any?, b: Any?): Int {
    val r = rank(a).compareTo(rank(b))
    if (r != 0) return r
    // Strings are compared by UTF-16 code unit rather than by UTF-8 bytes as in Firestore. NaN
    // sorts after all numbers instead of before them. Maps tie with one another in ordering.
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
        is List<*> -> (b as List<*>).let { l -> a.zip(l).map { (x, y) -> compare(x, y) }.firstOrNull { it != 0 } ?: a.size.compareTo(l.size) }
        else -> 0
    }
}

internal fun same(a: Any?, b: Any?) = compare(a, b) == 0 && (a !is Map<*, *> || a == b)
