/*
 * Fixed colour constants for a dark palette, used by the Material colour schemes in Theme.kt.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val DarkBg = Color(0xFF0B0F19)
val CardBg = Color(0xFF111827)
val CardBorder = Color(0xFF1F2937)
val BluePrimary = Color(0xFF3B82F6)
val BlueAccent = Color(0xFF60A5FA)
val TextPrimary = Color(0xFFF3F4F6)
val TextSecondary = Color(0xFF9CA3AF)
val LiveRed = Color(0xFFEF4444)
val DarkHeader = Color(0xFF0F172A)

/**
 * An alpha of 0x33 gives the primary blue at about 20% opacity.
 */
val GlowBlue = Color(0x333B82F6)
val DarkSurface = Color(0xFF030712)
