/*
 * Sunrise and sunset times, as Long values, from the sys object.
 */
package com.example.apihealthapp.api

data class SysData(
    val sunrise: Long,
    val sunset: Long
)
