/*
 * Immutable note record holding an id, title, body text and timestamp string.
 */
package com.example

data class OfflineNote(
    val id: Long,
    val title: String,
    val content: String,
    val timestamp: String
)
