package com.telbevia.nativelist

import android.content.Context
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import com.facebook.react.views.text.ReactTypefaceUtils

/**
 * Applies a numeric font weight to the paint's typeface through
 * `ReactTypefaceUtils.applyStyles`.
 */
internal class WeightSpan(
  private val context: Context,
  private val weight: Int,
) : MetricAffectingSpan() {

  /**
   * Both measuring and drawing apply the weight, so text is measured with the same typeface it is
   * drawn with.
   */
  override fun updateDrawState(paint: TextPaint) = apply(paint)

  override fun updateMeasureState(paint: TextPaint) = apply(paint)

  private fun apply(paint: TextPaint) {
    // -1 leaves the font style unset.
    paint.typeface = ReactTypefaceUtils.applyStyles(
      paint.typeface,
      -1,
      weight,
      null,
      context.assets,
    )
  }
}
