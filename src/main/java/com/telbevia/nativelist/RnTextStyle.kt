/*
 * Turns a font size in sp and an optional weight into one text style that can both build TextViews
 * and measure text off-screen with matching settings. The init block rounds the size up to whole
 * pixels and prepares a paint that measure uses. createView and setText both apply that pixel
 * size, the end ellipsis, the line cap and the weight, and createView also sets font padding,
 * high-quality breaking and no hyphenation. measure picks a single-line BoringLayout or a wrapping
 * StaticLayout and returns the width and the height up to the bottom of the last allowed line.
 */
package com.telbevia.nativelist

import android.content.Context
import android.graphics.Paint
import android.text.BoringLayout
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.widget.TextView
import com.facebook.react.views.text.ReactTypefaceUtils

/**
 * A fontWeight of -1 means no weight is applied, neither to the paint nor to the spans.
 */
class RnTextStyle(
  private val context: Context,
  fontSizeSp: Float,
  private val fontWeight: Int = -1,
  private val maxLines: Int = 1
) {
  val fontSizePx: Int
  private val measurePaint: TextPaint

  init {
    val metrics = context.resources.displayMetrics
    // Rounded up so that paint and view share one integer size, e.g. 15sp at a scaled density of
    // 2.625 gives 39.375, which becomes 40 px.
    fontSizePx = Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSizeSp, metrics).toDouble()).toInt()

    measurePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      textSize = fontSizePx.toFloat()
      if (fontWeight != -1) {
        // Only weighted styles build a typeface from the weight, with no base typeface.
        typeface = ReactTypefaceUtils.applyStyles(null, -1, fontWeight, null, context.assets)
      }
    }
  }

  fun createView(): TextView {
    val view = TextView(context)
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx.toFloat())
    view.setIncludeFontPadding(true)
    view.setMaxLines(maxLines)
    view.setEllipsize(TextUtils.TruncateAt.END)
    view.setPadding(0, 0, 0, 0)
    view.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
    view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
    view.setFocusable(false)
    return view
  }

  fun setText(view: TextView, text: String, color: Int) {
    val span = SpannableString(text)
    // Size and colour spans cover the whole string, so the rendered size always matches
    // fontSizePx.
    span.setSpan(AbsoluteSizeSpan(fontSizePx), 0, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
    span.setSpan(ForegroundColorSpan(color), 0, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
    if (fontWeight != -1) {
      span.setSpan(WeightSpan(context, fontWeight), 0, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
    }
    view.setText(span, TextView.BufferType.NORMAL)
  }

  fun measure(text: String, widthPx: Float, mode: MeasureMode): Pair<Float, Float> {
    val layout = createLayout(text, widthPx, mode)
    
    // In EXACTLY mode the caller's width is returned unrounded; in the other modes the layout's
    // integer width is used.
    val width = if (mode != MeasureMode.EXACTLY) {
      layout.width.toFloat()
    } else {
      widthPx
    }

    // Height is capped at maxLines, e.g. maxLines 2 on a three-line layout reads the bottom of
    // line index 1.
    val lineIndex = Math.min(maxLines, layout.lineCount) - 1
    val height = layout.getLineBottom(lineIndex).toFloat()

    return width to height
  }

  private fun createLayout(text: String, widthPx: Float, mode: MeasureMode): Layout {
    // BoringLayout check
    val boring = BoringLayout.isBoring(text, measurePaint)
    if (boring != null) {
      // A single-line layout is used only when the width is unbounded or the text fits the floored
      // width, e.g. a 100 px line fits a width of 100.7.
      if (mode == MeasureMode.UNDEFINED || boring.width <= Math.floor(widthPx.toDouble()).toFloat()) {
        // EXACTLY stretches the layout to the floored given width; otherwise it stays as wide as
        // the text.
        val boringWidth = if (mode == MeasureMode.EXACTLY) Math.floor(widthPx.toDouble()).toInt() else boring.width
        return BoringLayout.make(
          text,
          measurePaint,
          boringWidth,
          Layout.Alignment.ALIGN_NORMAL,
          1.0f,
          0.0f,
          boring,
          true
        )
      }
    }

    // Rounded up so that the unwrapped text is never cut by a fraction of a pixel.
    val desiredWidth = Math.ceil(Layout.getDesiredWidth(text, measurePaint).toDouble()).toInt()

    val layoutWidth = when (mode) {
      MeasureMode.EXACTLY -> Math.floor(widthPx.toDouble()).toInt()
      // Text wider than the limit wraps, e.g. a desired width of 120 with a limit of 100.5 lays
      // out at 100.
      MeasureMode.AT_MOST -> Math.min(desiredWidth, Math.floor(widthPx.toDouble()).toInt())
      MeasureMode.UNDEFINED -> desiredWidth
    }

    return StaticLayout.Builder.obtain(text, 0, text.length, measurePaint, layoutWidth)
      .setAlignment(Layout.Alignment.ALIGN_NORMAL)
      .setLineSpacing(0.0f, 1.0f)
      .setIncludePad(true)
      .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
      .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
      .setEllipsize(TextUtils.TruncateAt.END)
      .setMaxLines(maxLines)
      .setUseLineSpacingFromFallbacks(true)
      .build()
  }
}
