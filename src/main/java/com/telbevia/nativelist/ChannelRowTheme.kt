/*
 * Holds the colors and text used to style a channel row, either as an all-zero default or read
 * from a JSON object. Callers use EMPTY when no theme is available and fromJson otherwise. Both
 * paths give the same type, so the rest of the code can treat them alike.
 */
package com.telbevia.nativelist

import org.json.JSONObject

/**
 * The Int fields are read as plain integers and are not checked or range-limited here.
 */
data class ChannelRowTheme(
    val cardBg: Int,
    val cardHoverBg: Int,
    val cardBorder: Int,
    val cardText: Int,
    val logoBg: Int,
    val titleColor: Int,
    val nowColor: Int,
    val nextColor: Int,
    val timeColor: Int,
    val progressBg: Int,
    val progressBarBg: Int,
    val favoriteColor: Int,
    val playColor: Int,
    val noEpgText: String,
    val placeholderUri: String,
) {
    companion object {
        /**
         * Every Int is 0 and both strings are empty. This equals what fromJson returns for an
         * object with none of these keys.
         */
        val EMPTY = ChannelRowTheme(
            cardBg = 0,
            cardHoverBg = 0,
            cardBorder = 0,
            cardText = 0,
            logoBg = 0,
            titleColor = 0,
            nowColor = 0,
            nextColor = 0,
            timeColor = 0,
            progressBg = 0,
            progressBarBg = 0,
            favoriteColor = 0,
            playColor = 0,
            noEpgText = "",
            placeholderUri = "",
        )

        /**
         * optInt gives 0 for a missing key or a value that can't be converted, and optString gives
         * an empty string for a missing key, so a partial or malformed object never throws.
         */
        fun fromJson(json: JSONObject): ChannelRowTheme =
            ChannelRowTheme(
                cardBg = json.optInt("cardBg"),
                cardHoverBg = json.optInt("cardHoverBg"),
                cardBorder = json.optInt("cardBorder"),
                cardText = json.optInt("cardText"),
                logoBg = json.optInt("logoBg"),
                titleColor = json.optInt("titleColor"),
                nowColor = json.optInt("nowColor"),
                nextColor = json.optInt("nextColor"),
                timeColor = json.optInt("timeColor"),
                progressBg = json.optInt("progressBg"),
                progressBarBg = json.optInt("progressBarBg"),
                favoriteColor = json.optInt("favoriteColor"),
                playColor = json.optInt("playColor"),
                noEpgText = json.optString("noEpgText"),
                placeholderUri = json.optString("placeholderUri"),
            )
    }
}
