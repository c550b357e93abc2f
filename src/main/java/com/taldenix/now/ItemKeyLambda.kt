/*
 * Maps a list position to its item's key by applying key to items[index].
 */
package com.taldenix.now

class ItemKeyLambda<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>
) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
