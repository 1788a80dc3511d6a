/*
 * Holds one program's time and title text, with missing JSON fields read through optString.
 */
package com.telbevia.nativelist

import org.json.JSONObject

data class ChannelRowProgram(val time: String, val title: String) {
  companion object {
    fun fromJson(json: JSONObject): ChannelRowProgram = ChannelRowProgram(
      time = json.optString("time"),
      title = json.optString("title"),
    )
  }
}
