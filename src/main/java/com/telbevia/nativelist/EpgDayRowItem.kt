package com.telbevia.nativelist

import org.json.JSONObject

/** One day chip decoded from a JSON item. */
data class EpgDayRowItem(
    val label: String,
    val isActive: Boolean,
) {
    companion object {
        /**
         * Missing keys never throw; an absent isActive decodes as false.
         */
        fun fromJson(json: JSONObject): EpgDayRowItem = EpgDayRowItem(
            label = json.optString("label"),
            isActive = json.optBoolean("isActive"),
        )
    }
}
