/*
 * Pulls the data bytes of OBD mode 01 replies out of raw adapter text and turns them into
 * readings. bytes splits the text into lines, and payload strips a CAN header and length byte
 * where one is present. The first line that carries the requested PID wins, and each reading
 * function returns null when no line decodes.
 */
package com.cyrotor.dashboard.domain

object ObdProtocol {
    fun bytes(raw: String, pid: Int, count: Int): List<Int>? {
        val marker = "41%02X".format(pid)
        return raw.uppercase().split('\r', '\n', '>').asSequence().mapNotNull { line ->
            val compact = line.trim().removePrefix("SEARCHING...").filterNot(Char::isWhitespace)
            val payload = payload(compact) ?: return@mapNotNull null
            // Example: "7E8 03 41 05 7B" compacts to 7E80341057B, payload yields 41057B, and byte
            // 7B is 123, so coolant returns 83.
            if (!payload.startsWith(marker) || payload.length < marker.length + count * 2) return@mapNotNull null
            List(count) { i ->
                val start = marker.length + i * 2
                payload.substring(start, start + 2).toIntOrNull(16) ?: return@mapNotNull null
            }
        }.firstOrNull()
    }

    private fun payload(hex: String): String? {
        if (hex.isEmpty() || hex.any { it.digitToIntOrNull(16) == null }) return null
        if (hex.startsWith("41") && hex.length % 2 == 0) return hex
        val prefixLength = when {
            // 11-bit reply IDs 7E8 to 7EF take three characters, and 29-bit IDs starting 18DAF1
            // take eight.
            hex.length >= 5 && hex.take(3).toIntOrNull(16) in 0x7E8..0x7EF -> 3
            hex.length >= 10 && hex.startsWith("18DAF1") -> 8
            else -> return null
        }
        val body = hex.drop(prefixLength)
        if (body.length % 2 != 0) return null
        val pciLength = body.take(2).toIntOrNull(16) ?: return null
        // The length byte counts the data bytes after it, and only 3 to 7 are accepted.
        if (pciLength !in 3..7 || body.length < 2 + pciLength * 2) return null
        return body.substring(2, 2 + pciLength * 2).takeIf { it.startsWith("41") }
    }

    fun coolant(raw: String) = bytes(raw, 0x05, 1)?.let { it[0] - 40 }
    fun speed(raw: String) = bytes(raw, 0x0D, 1)?.first()?.toDouble()
    fun fuelPercent(raw: String) = bytes(raw, 0x2F, 1)?.let { it[0] * 100.0 / 255 }
    /**
     * Example: bytes 01 2C give 300 × 0.05 = 15.0.
     */
    fun fuelRate(raw: String) = bytes(raw, 0x5E, 2)?.let { (it[0] * 256 + it[1]) * 0.05 }
    fun mil(raw: String) = bytes(raw, 0x01, 4)?.let { it[0] and 0x80 != 0 }
}
