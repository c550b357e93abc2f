/*
 * Returns null as the key for any item, including a null item.
 */
package com.taldenix.now

object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
