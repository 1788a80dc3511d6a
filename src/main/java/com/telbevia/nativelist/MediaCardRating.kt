/*
 * The star count and text of a media card rating, read from JSON using the optInt and optString
 * defaults.
 */
package com.telbevia.nativelist

import org.json.JSONObject

data class MediaCardRating(
    val filledStars: Int,
    val text: String
) {
    companion object {
        fun fromJson(json: JSONObject): MediaCardRating = MediaCardRating(
            filledStars = json.optInt("filledStars"),
            text = json.optString("text")
        )
    }
}
