/*
 * Holds one option row; missing JSON keys give an empty label and false flags.
 */
package com.telbevia.nativelist

import org.json.JSONObject

data class SelectOptionRowItem(
  val label: String,
  val isSelected: Boolean,
  val isDisabled: Boolean,
  val isLocked: Boolean
) {
  companion object {
    fun fromJson(json: JSONObject): SelectOptionRowItem {
      return SelectOptionRowItem(
        label = json.optString("label"),
        isSelected = json.optBoolean("isSelected"),
        isDisabled = json.optBoolean("isDisabled"),
        isLocked = json.optBoolean("isLocked")
      )
    }
  }
}
