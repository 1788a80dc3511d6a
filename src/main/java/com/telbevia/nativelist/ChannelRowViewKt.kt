package com.telbevia.nativelist

// Layout values of a channel row, in dp.

internal const val CARD_MARGIN_H = 5f
internal const val CARD_HEIGHT = 100f
internal const val CARD_RADIUS = 4f
internal const val CARD_PADDING = 5f
internal const val CARD_BORDER = 1f
internal const val LOGO_WIDTH = 120f
internal const val CONTENT_PADDING_LEFT = 8f
internal const val CONTENT_PADDING_RIGHT = 20f
internal const val CONTENT_GAP = 4f
internal const val ROW_GAP = 8f
/**
 * Floor for the time label's width, so short times still leave their value a fixed distance in.
 */
internal const val TIME_MIN_WIDTH = 48f
internal const val PROGRESS_HEIGHT = 4f
internal const val PROGRESS_RADIUS = 3f
internal const val PROGRESS_MARGIN_TOP = 6f
internal const val PLAY_SIZE = 24f
internal const val PLAY_RIGHT = 5f
internal const val PLAY_MARGIN_TOP = -8f
internal const val META_RIGHT = 5f
internal const val META_BUTTON = 24f
internal const val META_GAP = 8f
internal const val SMALL_ICON = 16f
/**
 * Equals CARD_HEIGHT + SEPARATOR_HEIGHT (100 + 6); change the three values together.
 */
internal const val ROW_PITCH = 106f
internal const val SEPARATOR_HEIGHT = 6f
