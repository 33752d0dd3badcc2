/*
 * Holds one user's id, name, email, role and creation time.
 */
package com.example.apihealthapp

data class UserAdmin(
    val id: Int,
    val username: String,
    val email: String,
    val role: String,
    val created_at: String
)
