/*
 * Adapts ChannelRowView to RowPresenter; every view it creates shares one ChannelRowStyles, and
 * each bind passes the latest parsed theme.
 */
package com.telbevia.nativelist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject

// Thin RowPresenter wrapper around ChannelRowView: parses items, holds
// the current theme, and delegates binding to ChannelRowView.bind.
class ChannelRowPresenter(context: Context) : RowPresenter {
  private val styles: ChannelRowStyles = ChannelRowStyles(context)
  /**
   * Rows bound before setTheme use EMPTY; a later theme reaches a view only on its next bind.
   */
  private var theme: ChannelRowTheme = ChannelRowTheme.EMPTY

  override fun parseItem(json: JSONObject): Any = ChannelRowItem.fromJson(json)

  override fun setTheme(json: JSONObject) {
    theme = ChannelRowTheme.fromJson(json)
  }

  override fun createView(parent: ViewGroup): View {
    val v = ChannelRowView(parent.context, styles)
    v.layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    )
    return v
  }

  override fun bind(
    view: View,
    item: Any,
    position: Int,
    count: Int,
    spanCount: Int,
    origin: PixelOrigin,
  ) {
    // The casts rely on views coming from createView and items from parseItem; spanCount is not
    // used.
    val v = view as ChannelRowView
    v.bind(item as ChannelRowItem, position, count, theme, origin)
  }

  /**
   * Focus lands on the row's card rather than on the row view itself.
   */
  override fun focusView(view: View): View = (view as ChannelRowView).card
}
