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
    fun fromJson(json: JSONObject): ChannelRowItem {
      // optString gives "" for a missing key, so these strings are never null.
      val key = json.optString("key")
      val name = json.optString("name")
      val num = json.optString("num")
      val logo = json.optString("logo")
      // Missing flags read as false.
      val isFavorite = json.optBoolean("isFavorite")
      val canFavorite = json.optBoolean("canFavorite")
      val isLocked = json.optBoolean("isLocked")
      val isActive = json.optBoolean("isActive")
      // epg is null when the key is absent or is not an object. A present epg may still have null
      // now, next and progress.
      val epgJson = json.optJSONObject("epg")
      val epg = epgJson?.let { ChannelRowEpg.fromJson(it) }
      return ChannelRowItem(
        key = key,
        name = name,
        num = num,
        logo = logo,
        isFavorite = isFavorite,
        canFavorite = canFavorite,
        isLocked = isLocked,
        isActive = isActive,
        epg = epg,
      )
    }
  }
}
