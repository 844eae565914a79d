package com.cyrotor.dashboard.ui

/**
 * Returns null for every item, so every item shares one content type.
 */
internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
