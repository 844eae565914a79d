/*
 * Four track orderings: by name either way, or by date.
 */
package com.cyrotor.dashboard.data

enum class TrackSortMode { NAME_ASC, NAME_DESC, DATE_NEWEST, DATE_OLDEST }
