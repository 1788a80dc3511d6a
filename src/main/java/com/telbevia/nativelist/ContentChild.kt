package com.telbevia.nativelist

import android.widget.TextView

/** One body element of the column, positioned after the previous by [CONTENT_GAP]. */
internal sealed class ContentChild(val outerHeight: Float) {
  class Text(val view: TextView, val height: Float) : ContentChild(height)

  class Row(val time: TextView?, val value: TextView, val timeWidth: Float, val height: Float) : ContentChild(height)

  /**
   * The top margin counts in the outer height: 4 + 6 = 10 dp.
   */
  class Progress(val percent: Float) : ContentChild(PROGRESS_HEIGHT + PROGRESS_MARGIN_TOP)
}
