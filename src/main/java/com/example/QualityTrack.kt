/*
 * Describes one quality option by group and track index, size and bitrate; isAuto defaults to
 * false.
 */
package com.example

data class QualityTrack(
    val id: String,
    val displayName: String,
    val groupIndex: Int,
    val trackIndex: Int,
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val isAuto: Boolean = false
)
