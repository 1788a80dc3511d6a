/*
 * One media card's key, name, poster, lock flag and optional rating, read from a JSON object.
 */
package com.telbevia.nativelist

import org.json.JSONObject

data class MediaCardRowItem(
    val key: String,
    val name: String,
    val poster: String,
    val isLocked: Boolean,
    val rating: MediaCardRating?
) {
    companion object {
        /**
         * rating stays null when the "rating" key is absent or is not a JSON object.
         */
        fun fromJson(json: JSONObject): MediaCardRowItem = MediaCardRowItem(
            key = json.optString("key"),
            name = json.optString("name"),
            poster = json.optString("poster"),
            isLocked = json.optBoolean("isLocked"),
            rating = json.optJSONObject("rating")?.let(MediaCardRating::fromJson)
        )
    }
}
