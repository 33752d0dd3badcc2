/*
 * One education article parsed from server JSON; only the cover path is nullable.
 */
package com.example.apihealthapp

data class EduArticle(
    val id: Int,
    val title: String,
    val author: String,
    val introduction: String,
    val content: String,
    val card_image_path: String?,
    val created_at: String
)
