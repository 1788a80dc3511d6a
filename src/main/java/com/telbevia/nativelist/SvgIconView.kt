/*
 * Draws a single SvgIcon tinted to one colour. setIcon stores the icon and colour and invalidates
 * the view. onDraw then fetches a bitmap for that icon, colour and the view's current pixel size.
 * render produces that bitmap by drawing the path onto a fresh ARGB bitmap through a
 * viewBox-to-bounds transform. The cache sits in the companion, so every instance shares it, and
 * no shown code ever removes an entry.
 */
package com.telbevia.nativelist

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.horcrux.svg.DakSvgBridge

/**
 * Draws one [SvgIcon] tinted to a single colour. Rasterised bitmaps are cached
 * by icon, colour and size rather than re-rendered on every draw.
 */
class SvgIconView(context: Context) : View(context) {

  private var icon: SvgIcon? = null
  private var color = 0
  private val bitmapPaint = Paint().apply {
    flags = Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.SUBPIXEL_TEXT_FLAG or Paint.DEV_KERN_TEXT_FLAG
  }

  init {
    isFocusable = false
  }

  fun setIcon(icon: SvgIcon, color: Int) {
    // Data-class equality means a repeat call with the same icon and colour returns before
    // invalidate.
    if (this.icon == icon && this.color == color) return
    this.icon = icon
    this.color = color
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val icon = icon ?: return
    // A zero-sized bitmap cannot be created.
    if (width < 1 || height < 1) return
    // The bitmap was rasterised at exactly width×height, so it is drawn at the origin without
    // scaling.
    canvas.drawBitmap(bitmapFor(icon, color, width, height), 0f, 0f, bitmapPaint)
  }

  private companion object {
    private val cache = HashMap<String, Bitmap>()

    /** The icon rasterised at [width]×[height] px in [color]. */
    fun bitmapFor(icon: SvgIcon, color: Int, width: Int, height: Int): Bitmap {
      // The key holds the path's hash, the other icon fields, the colour and the pixel size, so a
      // new size or tint gets its own bitmap.
      val key = "${icon.pathData.hashCode()}|${icon.viewBoxSize}|${icon.strokeWidth}|$color|${width}x$height"
      return cache.getOrPut(key) { render(icon, color, width, height) }
    }

    private fun render(icon: SvgIcon, color: Int, width: Int, height: Int): Bitmap {
      // Density scales the viewport here and is also passed to parsePath, so both work in the same
      // units. For example, a 24-unit viewBox at density 2 becomes a 48×48 viewport that the
      // transform maps onto, say, a 28×28 px bitmap.
      val density = DisplayMetricsHolder.getScreenDisplayMetrics().density
      val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bitmap)
      // Map the icon's viewBox onto the view's bounds.
      val viewport = RectF(0f, 0f, icon.viewBoxSize * density, icon.viewBoxSize * density)
      val destination = RectF(0f, 0f, width.toFloat(), height.toFloat())
      canvas.concat(DakSvgBridge.viewBoxTransform(viewport, destination))

      val paint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG or Paint.DEV_KERN_TEXT_FLAG
      }
      paint.color = color
      if (icon.strokeWidth > 0f) {
        paint.style = Paint.Style.STROKE
        // The stroke is set before the viewBox transform applies, so it scales with the path;
        // RETRY's 2-unit stroke keeps its proportion at any size.
        paint.strokeWidth = icon.strokeWidth * density
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
      } else {
        paint.style = Paint.Style.FILL
      }
      canvas.drawPath(DakSvgBridge.parsePath(icon.pathData, density), paint)
      return bitmap
    }
  }
}
