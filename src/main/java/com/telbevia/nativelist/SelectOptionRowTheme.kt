/*
 * Holds the colours for option rows, read from JSON as integers. A missing key reads as 0, the
 * same as in EMPTY.
 */
package com.telbevia.nativelist

import org.json.JSONObject

data class SelectOptionRowTheme(
  val textColor: Int,
  val selectedTextColor: Int,
  val disabledTextColor: Int,
  val selectedBg: Int,
  val focusedBg: Int
) {
  companion object {
    val EMPTY = SelectOptionRowTheme(0, 0, 0, 0, 0)

    fun fromJson(json: JSONObject): SelectOptionRowTheme {
      return SelectOptionRowTheme(
        textColor = json.optInt("textColor"),
        selectedTextColor = json.optInt("selectedTextColor"),
        disabledTextColor = json.optInt("disabledTextColor"),
        selectedBg = json.optInt("selectedBg"),
        focusedBg = json.optInt("focusedBg")
      )
    }
  }
}
