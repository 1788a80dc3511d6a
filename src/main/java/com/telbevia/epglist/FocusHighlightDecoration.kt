/*
 * Draws a stroked rectangle over the selected row after the list's children are drawn. It reads
 * the list's selectedPosition and focusedRowBorderColor on every frame. For that reason the list
 * calls invalidateItemDecorations whenever either of these changes. Nothing is drawn when there is
 * no selection, when the row has no laid-out holder, when the row is not visible or when the color
 * is transparent.
 */
package com.telbevia.epglist

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal const val BORDER_INSET_DP = 3
internal const val FOCUS_BORDER_WIDTH_DP = 2

/**
 * Draws the focused-row highlight as an ItemDecoration so it is completely
 * decoupled from the focus/press lifecycle of ChannelViewHolder.
 */
class FocusHighlightDecoration(private val list: EpgChannelListView) : RecyclerView.ItemDecoration() {

  private val borderPaint =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
      }
  /**
   * Paint and rect are reused across frames rather than allocated in each draw.
   */
  private val borderRect = RectF()

  override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
    val focusedPos = list.selectedPosition
    if (focusedPos < 0) return
    val holder = parent.findViewHolderForAdapterPosition(focusedPos) ?: return
    val view = holder.itemView
    if (view.visibility != View.VISIBLE) return

    val scale = parent.resources.displayMetrics.density

    if (list.focusedRowBorderColor != Color.TRANSPARENT) {
      val stroke = FOCUS_BORDER_WIDTH_DP * scale
      val inset = BORDER_INSET_DP * scale
      borderPaint.color = list.focusedRowBorderColor
      borderPaint.strokeWidth = stroke
      // The stroke is centred on the rect edge, so top and bottom move in by half the stroke to
      // stay inside the row. At density 2 the stroke is 4 px and the inset 6 px; a row spanning 0
      // to 100 gets a top of 2 and a bottom of 98.
      borderRect.set(
          view.left + inset,
          view.top + stroke / 2,
          view.right - inset,
          view.bottom - stroke / 2)
      canvas.drawRect(borderRect, borderPaint)
    }
  }
}
