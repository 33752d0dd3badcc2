package com.example.apihealthapp.api

data class WindData(
    val speed: Float // Velocidad del viento
)
