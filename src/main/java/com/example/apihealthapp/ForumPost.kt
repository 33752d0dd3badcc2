/*
 * Holds one forum post parsed by ForumFragment; the counts and like flags are var, so they can
 * change after loading.
 */
package com.example.apihealthapp

data class ForumPost(
    val id: Int,
    val title: String,
    val content: String,
    val category: String,
    val username: String,
    val created_at: String,
    val image_path: String?,
    var likes: Int,
    var dislikes: Int,
    var comments_count: Int,
    var is_liked: Boolean,
    var is_disliked: Boolean
)
