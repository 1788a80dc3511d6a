/*
 * Implements RowPresenter for media card rows. It parses items into MediaCardRowItem, keeps the
 * latest theme, and creates and binds MediaCardRowView instances that share one styles object.
 * bind casts without checking, so views and items must come from this presenter's createView and
 * parseItem.
 */
package com.telbevia.nativelist

import android.content.Context
import android.view.View
import android.view.ViewGroup

import org.json.JSONObject

class MediaCardRowPresenter(context: Context) : RowPresenter {
    private val styles = MediaCardRowStyles(context)
    private var theme = MediaCardRowTheme.EMPTY

    override fun parseItem(json: JSONObject): Any = MediaCardRowItem.fromJson(json)

    /**
     * The theme is replaced as a whole and reaches views only at their next bind.
     */
    override fun setTheme(json: JSONObject) {
        theme = MediaCardRowTheme.fromJson(json)
    }

    override fun createView(parent: ViewGroup): View =
        MediaCardRowView(parent.context, styles).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

    override fun bind(
        view: View,
        item: Any,
        position: Int,
        count: Int,
        spanCount: Int,
        origin: PixelOrigin
    ) {
        (view as MediaCardRowView).bind(
            item as MediaCardRowItem,
            position,
            count,
            spanCount,
            theme,
            origin
        )
    }

    /**
     * Focus goes to the card inside the row, not to the row view itself.
     */
    override fun focusView(view: View): View = (view as MediaCardRowView).card
}
