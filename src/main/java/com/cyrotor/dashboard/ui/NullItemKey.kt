package com.cyrotor.dashboard.ui

/**
 * Returns null for every item, so no explicit key is supplied.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
