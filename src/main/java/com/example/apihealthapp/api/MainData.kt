/*
 * Temperature, pressure and humidity readings from a weather response's main object.
 */
package com.example.apihealthapp.api

data class MainData(
    val temp: Float,
    val pressure: Int,
    val humidity: Int
)
