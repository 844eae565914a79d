/*
 * A named circular zone; each new instance gets a random UUID as its id.
 */
package com.cyrotor.dashboard.domain

import java.util.UUID

data class SavedPlace(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Double = 50.0
)
