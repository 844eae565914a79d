package com.cyrotor.dashboard.data

object LicenseValidator {
    private val emailPattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    /** Keeps the digits only: "8899-0011-2233" gives "889900112233". */
    fun normalizeSerialDigits(input: String): String = input.filter { it in '0'..'9' }

    fun isValid12DigitSerial(input: String): Boolean = input.length == 12 && input.all { it in '0'..'9' }

    /** Trimmed, without trailing slashes, and with a scheme (https when none is given). */
    fun normalizeServerUrl(input: String): String {
        val url = input.trim().trimEnd('/')
        if (url.isEmpty()) return LicenseManager.DEFAULT_SERVER_URL
        return if (url.contains("://")) url else "https://$url"
    }

    fun isValidEmail(input: String): Boolean = emailPattern.matches(input.trim())
}
