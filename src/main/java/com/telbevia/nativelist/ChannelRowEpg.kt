/*
 * Builds a now/next program pair and an optional progress value from one EPG JSON object, leaving
 * absent parts null.
 */
package com.telbevia.nativelist

import org.json.JSONObject

data class ChannelRowEpg(val now: ChannelRowProgram?, val next: ChannelRowProgram?, val progress: Double?) {
  companion object {
    fun fromJson(json: JSONObject): ChannelRowEpg {
      val now = json.optJSONObject("now")?.let { ChannelRowProgram.fromJson(it) }
      val next = json.optJSONObject("next")?.let { ChannelRowProgram.fromJson(it) }
      // A missing or JSON-null progress yields null, not an exception.
      val progress = if (json.isNull("progress") || !json.has("progress")) null else json.getDouble("progress")
      return ChannelRowEpg(now = now, next = next, progress = progress)
    }
  }
}
