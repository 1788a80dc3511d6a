package com.telbevia.epglist

/**
 * Both values are in dp and are scaled by display density at draw time.
 */
internal const val BORDER_INSET_DP = 3
internal const val FOCUS_BORDER_WIDTH_DP = 2
