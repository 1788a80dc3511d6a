package com.telbevia.nativelist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject

/**
 * Presenter for the day-row list. The horizontal gap between day chips is a
 * trailing inset on each chip except the last, so chips keep their
 * content-hugging (shrink-wrap) width.
 */
class EpgDayRowPresenter(context: Context) : RowPresenter {

    private val styles = EpgDayRowStyles(context)
    /**
     * Until setTheme runs, bind uses EMPTY, so every colour is 0, which Android treats as fully
     * transparent.
     */
    private var theme: EpgDayRowTheme = EpgDayRowTheme.EMPTY

    override fun parseItem(json: JSONObject): Any = EpgDayRowItem.fromJson(json)

    override fun setTheme(json: JSONObject) {
        theme = EpgDayRowTheme.fromJson(json)
    }

    /**
     * Chips hug their content horizontally and fill the row's height; the gap between chips comes
     * from the view's own end padding.
     */
    override fun createView(parent: ViewGroup): View =
        EpgDayRowView(parent.context, styles).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }

    /**
     * Only position and count affect layout: they decide whether this chip gets a trailing gap.
     */
    override fun bind(
        view: View,
        item: Any,
        position: Int,
        count: Int,
        spanCount: Int,
        origin: PixelOrigin,
    ) {
        (view as EpgDayRowView).bind(item as EpgDayRowItem, position, count, theme)
    }

    /** The chip's inner pill view is the real focus target — rows themselves are
     *  `isFocusable=false` so the D-pad walks day → day. */
    override fun focusView(view: View): View = (view as EpgDayRowView).segment
}
