/*
 * Top-level weather result combining main readings, wind, conditions and sun times.
 */
package com.example.apihealthapp.api

data class WeatherResponse(
    val main: MainData,
    val wind: WindData,
    val weather: List<WeatherCondition>,
    val sys: SysData
)
