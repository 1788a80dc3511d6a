package com.telbevia.epglist

/**
 * Rows from the end that trigger onEndReached. With 5, the last five positions qualify.
 */
internal const val END_REACHED_THRESHOLD_ROWS = 5
