/*
 * Shared text styles for programme rows (time, title, a second title variant and a badge), plus
 * the display density.
 */
package com.telbevia.nativelist

import android.content.Context

/** Per-screen text-style registry for EPG program rows. */
class EpgProgramRowStyles(context: Context) {

    val time = RnTextStyle(context, 13f)

    val title = RnTextStyle(context, 15f)

    val titleBold = RnTextStyle(context, 15f, 700)

    val badge = RnTextStyle(context, 10f, 700)

    val density: Float = context.resources.displayMetrics.density
}
