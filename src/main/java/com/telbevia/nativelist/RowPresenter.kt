/*
 * Defines how a list row type is handled: parsing an item's JSON, taking a theme from JSON,
 * creating and binding its view, and naming the view that takes focus.
 */
package com.telbevia.nativelist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import org.json.JSONException
import org.json.JSONObject

interface RowPresenter {
  @Throws(JSONException::class)
  fun parseItem(json: JSONObject): Any
  fun setTheme(json: JSONObject)
  fun createView(parent: ViewGroup): View
  fun bind(
    view: View,
    item: Any,
    position: Int,
    count: Int,
    spanCount: Int,
    origin: PixelOrigin
  )
  fun focusView(view: View): View

  companion object {
    /**
     * Maps a row type string to a fresh presenter; an unknown or null type returns null.
     */
    fun forType(type: String?, context: Context): RowPresenter? {
      return when (type) {
        "epgDay" -> EpgDayRowPresenter(context)
        "channel" -> ChannelRowPresenter(context)
        "epgProgram" -> EpgProgramRowPresenter(context)
        "selectOption" -> SelectOptionRowPresenter(context)
        "mediaCard" -> MediaCardRowPresenter(context)
        else -> null
      }
    }
  }
}
