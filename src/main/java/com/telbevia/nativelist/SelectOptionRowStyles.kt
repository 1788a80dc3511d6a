/*
 * Groups three text styles, 15sp plain, 15sp at weight 600 and 16sp at weight 700, with the
 * display density and a grid.
 */
package com.telbevia.nativelist

import android.content.Context

class SelectOptionRowStyles(context: Context) {
  val label = RnTextStyle(context, 15f)
  val labelSelected = RnTextStyle(context, 15f, 600)
  val checkmark = RnTextStyle(context, 16f, 700)

  val density = context.resources.displayMetrics.density.toDouble()
  val grid = YogaPixelGrid(density)
}
