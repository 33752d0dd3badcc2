/*
 * One weather entry: a short main label plus its longer description.
 */
package com.example.apihealthapp.api

data class WeatherCondition(
    val main: String,
    val description: String
)
