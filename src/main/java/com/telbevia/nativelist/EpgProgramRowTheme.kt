/*
 * Holds the seven color ints that one EPG program row is painted with, read from a JSON theme
 * object.
 */
package com.telbevia.nativelist

import org.json.JSONObject

data class EpgProgramRowTheme(
    val timeColor: Int,
    val titleColor: Int,
    val nowBg: Int,
    val focusedBg: Int,
    val badgeBg: Int,
    val badgeTextColor: Int,
    val iconColor: Int
) {
    companion object {
        /**
         * Every color is 0; EpgProgramRowView starts with this theme and keeps it until its first
         * bind.
         */
        val EMPTY = EpgProgramRowTheme(
            timeColor = 0,
            titleColor = 0,
            nowBg = 0,
            focusedBg = 0,
            badgeBg = 0,
            badgeTextColor = 0,
            iconColor = 0
        )

        /**
         * optInt falls back to 0 for a missing key, so a partial theme leaves those colors at 0
         * and does not fail.
         */
        fun fromJson(json: JSONObject): EpgProgramRowTheme = EpgProgramRowTheme(
            timeColor = json.optInt("timeColor"),
            titleColor = json.optInt("titleColor"),
            nowBg = json.optInt("nowBg"),
            focusedBg = json.optInt("focusedBg"),
            badgeBg = json.optInt("badgeBg"),
            badgeTextColor = json.optInt("badgeTextColor"),
            iconColor = json.optInt("iconColor")
        )
    }
}
