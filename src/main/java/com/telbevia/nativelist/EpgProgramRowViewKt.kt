@file:JvmName("EpgProgramRowViewKt")

package com.telbevia.nativelist

/**
 * All sizes are in dp and become pixels through the view's dp helper.
 */
internal const val ROW_HEIGHT = 44f

internal const val TIME_WIDTH = 44f

internal const val TIME_WIDTH_12H = 64f

internal const val ITEM_GAP = 12f

internal const val ROW_PADDING_H = 10f

internal const val BADGE_PADDING_H = 6f

internal const val BADGE_PADDING_V = 1f

internal const val BADGE_RADIUS = 4f

internal const val ROW_RADIUS = 4f

internal const val ICON_SIZE = 18f

internal const val ROW_GAP = 2f

internal const val FUTURE_OPACITY = 0.55f
