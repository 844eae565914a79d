package com.cyrotor.dashboard.data

/**
 * What the licence screen and the lock checks read; a fresh install is not activated.
 */
data class LicenseState(
    val isActivated: Boolean = false,
    val serialNumber: String = "",
    val email: String = "",
    val customerName: String = "",
    val deviceId: String = "",
    val deviceToken: String = "",
    val serverUrl: String = LicenseManager.DEFAULT_SERVER_URL,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val errorHint: String? = null,
    val kickedByOtherDevice: Boolean = false,
    val lockReason: String = ""
)
