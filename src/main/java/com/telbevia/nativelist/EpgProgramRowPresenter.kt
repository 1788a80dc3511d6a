/*
 * Adapts programme JSON to native rows: parseItem decodes each item, setTheme stores one theme for
 * every later bind, createView builds a full-width row, and bind hands that row its item plus the
 * current theme.
 */
package com.telbevia.nativelist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject

/**
 * Presenter for the EPG programme list: one full-width native row per programme.
 */
class EpgProgramRowPresenter(context: Context) : RowPresenter {

    private val styles = EpgProgramRowStyles(context)
    /**
     * Replaced wholesale by setTheme; rows bound before any setTheme call get EMPTY.
     */
    private var theme: EpgProgramRowTheme = EpgProgramRowTheme.EMPTY

    override fun parseItem(json: JSONObject): Any = EpgProgramRowItem.fromJson(json)

    override fun setTheme(json: JSONObject) {
        theme = EpgProgramRowTheme.fromJson(json)
    }

    /**
     * Every row created here shares the one styles instance.
     */
    override fun createView(parent: ViewGroup): View =
        EpgProgramRowView(parent.context, styles).apply {
            // Full width, with height taken from the row's content.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }

    /**
     * position, count, spanCount and origin are not used; only the item and the current theme
     * reach the view.
     */
    override fun bind(
        view: View,
        item: Any,
        position: Int,
        count: Int,
        spanCount: Int,
        origin: PixelOrigin,
    ) {
        (view as EpgProgramRowView).bind(item as EpgProgramRowItem, theme)
    }

    /** The row view is the focus target. */
    override fun focusView(view: View): View = (view as EpgProgramRowView).row
}
