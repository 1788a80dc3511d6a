package com.telbevia.nativelist

import android.content.Context
import com.facebook.react.uimanager.PixelUtil

// The channel row's static text styles + Yoga pixel grid.
class ChannelRowStyles(context: Context) {
  /**
   * Sizes are in sp.
   */
  val title: RnTextStyle = RnTextStyle(context, fontSizeSp = 16f, fontWeight = 600)
  val epg: RnTextStyle = RnTextStyle(context, fontSizeSp = 13f)
  val num: RnTextStyle = RnTextStyle(context, fontSizeSp = 12f)
  // The fixed-width placeholder when isFavorite && !canFavorite, so the
  // space the star WOULD take is preserved across rows.
  val favoritePlaceholderPx: Int = PixelUtil.toPixelFromSP(16.0).toInt()
  val density: Double = context.resources.displayMetrics.density.toDouble()

  // Yoga pixel grid at the display density.
  val grid: YogaPixelGrid = YogaPixelGrid(density)
}
