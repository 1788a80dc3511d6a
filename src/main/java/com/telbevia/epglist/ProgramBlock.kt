/*
 * Value for one program cell: labels, horizontal position and width, and current or past flags.
 */
package com.telbevia.epglist

data class ProgramBlock(
    val title: String,
    val timeLabel: String,
    val left: Double,
    val width: Double,
    val isCurrent: Boolean,
    val isPast: Boolean
)
