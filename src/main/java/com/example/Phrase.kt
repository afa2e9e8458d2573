/*
 * Holds one phrase's English text, its translation, phonetic form and category.
 */
package com.example

data class Phrase(
    val english: String,
    val translation: String,
    val phonetic: String,
    val category: String
)
