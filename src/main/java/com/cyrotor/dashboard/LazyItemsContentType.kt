package com.cyrotor.dashboard

/** Maps an item index to the content type of the item at that index. */
class LazyItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The list is read on each call, so the index must be valid for it then.
        return contentType(items[index])
    }
}
