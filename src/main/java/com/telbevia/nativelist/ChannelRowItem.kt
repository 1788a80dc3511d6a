package com.telbevia.nativelist

import org.json.JSONObject

// Holds the per-item props parsed from JSON for the native channel row.
// Per-item fields stay as plain fields (they change per cell); styling
// is held separately via ChannelRowTheme.
data class ChannelRowItem(
  val key: String,
  val name: String,
  val num: String,
  val logo: String,
  val isFavorite: Boolean,
  val canFavorite: Boolean,
  val isLocked: Boolean,
  val isActive: Boolean,
  val epg: ChannelRowEpg?,
) {
  companion object {
    fun fromJson(json: JSONObject): ChannelRowItem = ChannelRowItem(
      // optString gives "" for a missing key, so these strings are never null.
      key = json.optString("key"),
      name = json.optString("name"),
      num = json.optString("num"),
      logo = json.optString("logo"),
      // Missing flags read as false.
      isFavorite = json.optBoolean("isFavorite"),
      canFavorite = json.optBoolean("canFavorite"),
      isLocked = json.optBoolean("isLocked"),
      isActive = json.optBoolean("isActive"),
      // epg is null when the key is absent or is not an object. A present epg may still have null
      // now, next and progress.
      epg = json.optJSONObject("epg")?.let { ChannelRowEpg.fromJson(it) },
    )
  }
}
