/*
 * Subscription plan record; a hive_limit of -1 is displayed as unlimited.
 */
package com.example.apihealthapp

data class Plan(
    val id: Int,
    val name: String,
    val price: Double,
    val price_formatted: String,
    val currency: String,
    val hive_limit: Int
)
