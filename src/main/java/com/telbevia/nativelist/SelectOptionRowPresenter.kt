/*
 * Presents option rows by parsing items and the theme from JSON and binding them to
 * SelectOptionRowView instances, which share one styles object. Rows fill the parent's width and
 * wrap their height.
 */
package com.telbevia.nativelist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject

class SelectOptionRowPresenter(context: Context) : RowPresenter {
  private val styles = SelectOptionRowStyles(context)
  /**
   * Stays EMPTY until setTheme is called, so rows bound before that get all-zero colours.
   */
  private var theme = SelectOptionRowTheme.EMPTY

  override fun parseItem(json: JSONObject): Any {
    return SelectOptionRowItem.fromJson(json)
  }

  override fun setTheme(json: JSONObject) {
    theme = SelectOptionRowTheme.fromJson(json)
  }

  override fun createView(parent: ViewGroup): View {
    val view = SelectOptionRowView(parent.context, styles)
    view.layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    )
    return view
  }

  /**
   * The item must be what parseItem returned and the view what createView made, or the casts
   * throw.
   */
  override fun bind(
    view: View,
    item: Any,
    position: Int,
    count: Int,
    spanCount: Int,
    origin: PixelOrigin
  ) {
    (view as SelectOptionRowView).bind(item as SelectOptionRowItem, position, count, theme, origin)
  }

  /**
   * Focus goes to the inner row rather than to the outer view.
   */
  override fun focusView(view: View): View {
    return (view as SelectOptionRowView).row
  }
}
