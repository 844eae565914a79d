/*
 * Lists the service kinds, each with a stable id plus Indonesian and English titles.
 */
package com.cyrotor.dashboard.domain

enum class ServiceType(val id: String, val titleId: String, val titleEn: String) {
    ENGINE_OIL("engine_oil", "Oli Mesin", "Engine Oil"),
    TRANSMISSION_OIL("trans_oil", "Oli Matic", "Trans. Oil"),
    AC("ac", "Servis AC", "AC Service"),
    TUNEUP("tuneup", "Tuneup", "Tuneup")
}
