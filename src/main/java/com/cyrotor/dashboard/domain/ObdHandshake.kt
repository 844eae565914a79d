/*
 * Lists adapter setups to try against a vehicle and judges whether a probe reply proves that a
 * setup works. Each Candidate pairs setup commands with a probe PID, and isAccepted checks that
 * PID's reply through ObdProtocol's decoders.
 */
package com.cyrotor.dashboard.domain

object ObdHandshake {
    data class Candidate(
        val name: String,
        val setupCommands: List<String>,
        val probePid: String
    )

    fun isAccepted(reply: String, probePid: String): Boolean {
        val clean = reply.uppercase()
        /**
         * Error text is matched after uppercasing, so a reply in any casing is rejected.
         */
        if (listOf("NO DATA", "UNABLE TO", "ERROR", "TIMEOUT", "FB ERROR", "BUS INIT: ...ERROR").any(clean::contains)) return false
        /**
         * Any probe other than 0105 is read as PID 00 and needs four decodable bytes, at least one
         * of them nonzero.
         */
        return if (probePid == "0105") ObdProtocol.coolant(reply) != null else ObdProtocol.bytes(reply, 0, 4)?.any { it != 0 } == true
    }

    val candidates = listOf(
        Candidate("Nissan CAN (11b/500k 7E0)", listOf("ATSP6", "ATSH 7E0"), "0105"),
        Candidate("Nissan CAN (11b/250k 7E0)", listOf("ATSP8", "ATSH 7E0"), "0105"),
        Candidate("Nissan KWP Fast (8110F1)", listOf("ATSP5", "ATSH 8110F1"), "0105"),
        Candidate("Nissan KWP Alt (8111F1)", listOf("ATSP5", "ATSH 8111F1"), "0105"),
        Candidate("Standard CAN (11b/500k 7DF)", listOf("ATSP6", "ATSH 7DF"), "0100"),
        Candidate("Standard OBD-II Auto", listOf("ATSP0", "ATSH 7DF"), "0100")
    )
}
