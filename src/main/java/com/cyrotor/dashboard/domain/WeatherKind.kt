package com.cyrotor.dashboard.domain

/** The kinds of weather the card draws; label is the English text of the label table. */
enum class WeatherKind(val label: String) {
    CLEAR("Clear"),
    PARTLY_CLOUDY("Partly cloudy"),
    CLOUDY("Cloudy"),
    FOG("Fog"),
    DRIZZLE("Drizzle"),
    RAIN("Rain"),
    SNOW("Snow"),
    THUNDERSTORM("Thunderstorm"),
    UNKNOWN("Weather condition unavailable")
}
