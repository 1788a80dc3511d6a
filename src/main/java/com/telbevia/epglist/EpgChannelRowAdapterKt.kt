package com.telbevia.epglist

import android.view.View

internal const val CARD_HEIGHT_DP = 72

internal const val CHANNEL_SECTION_WEIGHT = 0.25f

internal const val PROGRAM_SECTION_WEIGHT = 0.75f

internal const val ROW_MARGIN_BOTTOM_DP = 2

const val CORNER_RADIUS_DP = 4

internal const val LOGO_SIZE_DP = 64

internal const val PLAY_INDICATOR_SIZE_DP = 24

internal const val ARCHIVE_INDICATOR_SIZE_DP = 16

private val View.isVisible: Boolean get() = visibility == View.VISIBLE

/**
 * False uses GONE, so the view also gives up its layout space.
 */
internal fun View.setVisible(value: Boolean) { visibility = if (value) View.VISIBLE else View.GONE }
