/*
 * Wraps content in MaterialTheme with one of two colour schemes built from Color.kt and the shared
 * Typography.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val DarkColorScheme = darkColorScheme(
    primary = BluePrimary,
    secondary = BlueAccent,
    tertiary = LiveRed,
    background = DarkBg,
    surface = CardBg,
    onBackground = TextPrimary,
    onSurface = TextPrimary
)

/**
 * Uses the same dark background and surface colours as the dark scheme, so only the roles left
 * unset here differ between the two.
 */
private val LightColorScheme = lightColorScheme(
    primary = BluePrimary,
    secondary = BlueAccent,
    tertiary = LiveRed,
    background = DarkBg,
    surface = CardBg,
    onBackground = TextPrimary,
    onSurface = TextPrimary
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // darkTheme defaults to true, so callers get DarkColorScheme unless they pass false.
    val colorScheme = when {
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
