package com.cyrotor.dashboard.domain

/** How many of the newest trips the history card shows. */
const val VISIBLE_TRIP_COUNT = 5

/** The newest trips, as the history card shows them; the list is kept newest first. */
fun List<TripRecord>.visibleTripHistory(): List<TripRecord> = take(VISIBLE_TRIP_COUNT)
