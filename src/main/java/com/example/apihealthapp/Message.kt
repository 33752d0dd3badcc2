/*
 * Holds the text, sender name and sent-by-me flag of one chat line.
 */
package com.example.apihealthapp

data class Message(
    val text: String,
    val isSentByUser: Boolean,
    val username: String
)
