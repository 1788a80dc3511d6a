package com.telbevia.nativelist

import android.content.Context

/** Per-screen text-style registry for EPG day rows. */
class EpgDayRowStyles(context: Context) {

    val label = RnTextStyle(context, 13f)

    /**
     * Same size as label at weight 600, used only for the active chip.
     */
    val labelActive = RnTextStyle(context, 13f, 600)

    /**
     * Multiplier for the dp constants in EpgDayRowView.
     */
    val density: Float = context.resources.displayMetrics.density
}
