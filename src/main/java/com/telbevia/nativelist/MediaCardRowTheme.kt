package com.telbevia.nativelist

import org.json.JSONObject

/**
 * The colors and star path a card is drawn with, bundled so the view can tell with one comparison
 * whether anything visual changed.
 */
data class MediaCardRowTheme(
  val cardBg: Int,
  val cardHoverBg: Int,
  val cardBorder: Int,
  val cardHoverBorder: Int,
  val overlay: Int,
  val textColor: Int,
  val altNameColor: Int,
  val starColor: Int,
  val starEmptyColor: Int,
  val starPath: String,
) {
  companion object {
    /** A placeholder used until the first bind. */
    val EMPTY = MediaCardRowTheme(0, 0, 0, 0, 0, 0, 0, 0, 0, "")

    /**
     * A missing or non-numeric color key reads as 0 and a missing star path falls back through
     * optString instead of throwing, so a partial theme still builds. Equality over all ten fields
     * drives redrawing.
     */
    fun fromJson(json: JSONObject): MediaCardRowTheme =
      MediaCardRowTheme(
        cardBg = json.optInt("cardBg"),
        cardHoverBg = json.optInt("cardHoverBg"),
        cardBorder = json.optInt("cardBorder"),
        cardHoverBorder = json.optInt("cardHoverBorder"),
        overlay = json.optInt("overlay"),
        textColor = json.optInt("textColor"),
        altNameColor = json.optInt("altNameColor"),
        starColor = json.optInt("starColor"),
        starEmptyColor = json.optInt("starEmptyColor"),
        starPath = json.optString("starPath"),
      )
  }
}
