package com.cyrotor.dashboard

/** Maps an item index to the key of the item at that index. */
class LazyItemsKey<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must be within items, or get throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
