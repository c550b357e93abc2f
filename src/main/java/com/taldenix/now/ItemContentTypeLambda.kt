/*
 * Maps a list position to its item's content type by applying contentType to items[index].
 */
package com.taldenix.now

class ItemContentTypeLambda<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
