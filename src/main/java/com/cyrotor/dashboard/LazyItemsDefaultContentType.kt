package com.cyrotor.dashboard

/** Default content type of lazy items: always null. */
object LazyItemsDefaultContentType : (Any?) -> Any? {
    /**
     * A null content type puts every item in one shared reuse pool.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
