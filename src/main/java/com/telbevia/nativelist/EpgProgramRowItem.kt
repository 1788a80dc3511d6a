/*
 * Decodes one programme entry from JSON into an immutable value, which
 * EpgProgramRowPresenter.parseItem returns as Any and bind later casts back.
 */
package com.telbevia.nativelist

import org.json.JSONObject

/** One programme row decoded from a JSON item. */
data class EpgProgramRowItem(
    val time: String,
    val title: String,
    val isNow: Boolean,
    val isFuture: Boolean,
    val showReplay: Boolean,
    val nowLabel: String,
    val is12h: Boolean,
) {
    companion object {
        /**
         * optString and optBoolean return an empty string or false for absent keys, so a partial
         * item decodes without throwing.
         */
        fun fromJson(json: JSONObject): EpgProgramRowItem = EpgProgramRowItem(
            time = json.optString("time"),
            title = json.optString("title"),
            isNow = json.optBoolean("isNow"),
            isFuture = json.optBoolean("isFuture"),
            showReplay = json.optBoolean("showReplay"),
            nowLabel = json.optString("nowLabel"),
            is12h = json.optBoolean("is12h"),
        )
    }
}
