/*
 * Holds glyphs as plain data: each is one path string, the side length of its square viewBox and
 * an optional stroke width. SvgIconView turns one into a tinted bitmap. Being a data class, two
 * icons compare equal when all three fields match, which is what lets setIcon skip redundant
 * redraws.
 */
package com.telbevia.nativelist

/**
 * A glyph described by a single SVG path. A positive [strokeWidth] draws it
 * stroked, otherwise it is filled.
 */
data class SvgIcon(
  val pathData: String,
  val viewBoxSize: Float,
  val strokeWidth: Float = 0f,
) {
  /**
   * LOCK's path uses a 1024-unit viewBox and the others use 24. The renderer maps each viewBox
   * onto the view's bounds, so that unit scale does not change the drawn size.
   */
  companion object {
    /**
     * strokeWidth keeps its default of 0 here, so this icon is filled rather than stroked.
     */
    val FAVORITE_BORDER = SvgIcon(
      pathData = "M16.5 3c-1.74 0-3.41.81-4.5 2.09C10.91 3.81 9.24 3 7.5 3 4.42 3 2 5.42 2 8.5c0 3.78 3.4 6.86 8.55 11.54L12 21.35l1.45-1.32C18.6 15.36 22 12.28 22 8.5 22 5.42 19.58 3 16.5 3zm-4.4 15.55-.1.1-.1-.1C7.14 14.24 4 11.39 4 8.5 4 6.5 5.5 5 7.5 5c1.54 0 3.04.99 3.57 2.36h1.87C13.46 5.99 14.96 5 16.5 5c2 0 3.5 1.5 3.5 3.5 0 2.89-3.14 5.74-7.9 10.05z",
      viewBoxSize = 24f,
    )

    val FAVORITE_FILLED = SvgIcon(
      pathData = "m12 21.35-1.45-1.32C5.4 15.36 2 12.28 2 8.5 2 5.42 4.42 3 7.5 3c1.74 0 3.41.81 4.5 2.09C13.09 3.81 14.76 3 16.5 3 19.58 3 22 5.42 22 8.5c0 3.78-3.4 6.86-8.55 11.54L12 21.35z",
      viewBoxSize = 24f,
    )

    val LOCK = SvgIcon(
      pathData = "M832 464h-68V240c0-70.7-57.3-128-128-128H388c-70.7 0-128 57.3-128 128v224h-68c-17.7 0-32 14.3-32 32v384c0 17.7 14.3 32 32 32h640c17.7 0 32-14.3 32-32V496c0-17.7-14.3-32-32-32zM332 240c0-30.9 25.1-56 56-56h248c30.9 0 56 25.1 56 56v224H332V240zm460 600H232V536h560v304zM484 701v53c0 4.4 3.6 8 8 8h40c4.4 0 8-3.6 8-8v-53a48.01 48.01 0 1 0-56 0z",
      viewBoxSize = 1024f,
    )

    /** A filled right-pointing triangle. */
    val PLAY = SvgIcon(
      pathData = "M8 5v14l11-7z",
      viewBoxSize = 24f,
    )

    /** A stroked circular arrow. */
    val RETRY = SvgIcon(
      pathData = "M3 12a9 9 0 1 0 3-6.7M3 3v5h5",
      viewBoxSize = 24f,
      strokeWidth = 2f,
    )
  }
}
