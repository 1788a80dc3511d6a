/*
 * Holds the six colour ints that EpgDayRowView reads when binding a chip: the inactive and active
 * text colours, the two active gradient stops, the flat inactive fill and the focus ring colour.
 */
package com.telbevia.nativelist

import org.json.JSONObject

/** Whole-list theme for EPG day rows. */
data class EpgDayRowTheme(
    val textColor: Int,
    val activeTextColor: Int,
    val activeStart: Int,
    val activeEnd: Int,
    val inactiveBg: Int,
    val focusBorder: Int,
) {
    companion object {
        /**
         * Placeholder held by the presenter and each view until a theme has been set.
         */
        val EMPTY = EpgDayRowTheme(0, 0, 0, 0, 0, 0)

        /**
         * Missing keys fall back to optInt's default of 0.
         */
        fun fromJson(json: JSONObject): EpgDayRowTheme = EpgDayRowTheme(
            textColor = json.optInt("textColor"),
            activeTextColor = json.optInt("activeTextColor"),
            activeStart = json.optInt("activeStart"),
            activeEnd = json.optInt("activeEnd"),
            inactiveBg = json.optInt("inactiveBg"),
            focusBorder = json.optInt("focusBorder"),
        )
    }
}
