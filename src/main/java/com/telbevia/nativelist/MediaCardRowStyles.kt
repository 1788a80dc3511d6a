/*
 * Density-based measurements and text styles, built once and shared by every media card view that
 * a presenter creates.
 */
package com.telbevia.nativelist

import android.content.Context

import com.facebook.react.uimanager.PixelUtil

class MediaCardRowStyles(context: Context) {
    val density: Double = context.resources.displayMetrics.density.toDouble()
    /**
     * The pixel grid uses the same density as the text styles, so sizes stay consistent.
     */
    val grid = YogaPixelGrid(density)
    /**
     * FOCUS_LIFT converted once to pixels, e.g. -24 px at density 3.
     */
    val focusLiftPx = PixelUtil.toPixelFromDIP(FOCUS_LIFT)
    val altName = RnTextStyle(context, fontSizeSp = 18f, maxLines = 2)
    val rating = RnTextStyle(context, fontSizeSp = 13f)
}
