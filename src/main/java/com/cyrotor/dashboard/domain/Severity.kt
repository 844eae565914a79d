/*
 * Three status levels, GREEN to RED, returned by threshold checks.
 */
package com.cyrotor.dashboard.domain

enum class Severity {
    GREEN,
    YELLOW,
    RED
}
