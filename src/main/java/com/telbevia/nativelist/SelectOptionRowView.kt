package com.telbevia.nativelist

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.facebook.react.uimanager.BackgroundStyleApplicator
import com.facebook.react.views.view.ReactViewGroup

/** Horizontal padding inside a row, in dp. */
private const val OPTION_PADDING_H = 16f

/** Gap, in dp, before the lock and the checkmark. */
private const val ICON_MARGIN_LEFT = 8f

/** Opacity of a disabled option. */
private const val DISABLED_OPACITY = 0.4f

/** Vertical padding of the list, in dp. */
private const val LIST_PADDING_V = 4f

/** The glyph the row renders for the selected option. */
private const val CHECKMARK = "\u2713"

/** Size of the lock icon, in dp. */
private const val LOCK_SIZE = 14f

/** Height of one option, in dp. */
private const val OPTION_HEIGHT = 40f

/**
 * One option of a native select dropdown: a label, an optional lock icon and a
 * checkmark for the selected option. Children are laid out by hand against the
 * pixel grid.
 */
class SelectOptionRowView(
  context: Context,
  private val styles: SelectOptionRowStyles,
) : ViewGroup(context) {

  /**
   * Each child view is added once in init and reused across every bind.
   */
  private val label = styles.label.createView()
  private val lock = SvgIconView(context)
  private val checkmark = styles.checkmark.createView()

  /**
   * Rebuilt on every bind. onMeasure and onLayout only size and place views that have an entry
   * here, so an icon left out stays unmeasured and unplaced.
   */
  private val frames = HashMap<View, Placed>()
  /**
   * Pixel height of this option's cell, set in computeFrames and reported by onMeasure.
   */
  private var cellHeight = 0

  private var theme: SelectOptionRowTheme = SelectOptionRowTheme.EMPTY
  private var isSelected = false

  /** The focusable row; its background follows focus and selection. */
  val row = ReactViewGroup(context)

  /**
   * Only the inner row takes focus, so focus changes land on the view whose background is
   * recoloured.
   */
  init {
    clipChildren = false
    isFocusable = false
    row.isFocusable = true
    listOf(label, lock, checkmark).forEach { row.addView(it) }
    addView(row)
    row.setOnFocusChangeListener { _, _ -> applyRowBackground() }
  }

  /**
   * The theme and selection are stored before the background and content are applied, because both
   * read them. Frames are recomputed before requestLayout so the next pass uses them.
   */
  fun bind(
    item: SelectOptionRowItem,
    index: Int,
    count: Int,
    theme: SelectOptionRowTheme,
    origin: PixelOrigin,
  ) {
    this.theme = theme
    isSelected = item.isSelected
    applyRowBackground()
    row.alpha = if (item.isDisabled) DISABLED_OPACITY else 1f
    bindContent(item)
    computeFrames(item, index, count, origin)
    requestLayout()
  }

  private fun applyRowBackground() {
    // Focus outranks selection, so a focused selected option shows the focused colour.
    val bg = when {
      row.isFocused -> theme.focusedBg
      isSelected -> theme.selectedBg
      else -> Color.TRANSPARENT
    }
    BackgroundStyleApplicator.setBackgroundColor(row, bg)
  }

  private fun bindContent(item: SelectOptionRowItem) {
    val textColor = when {
      item.isDisabled -> theme.disabledTextColor
      item.isSelected -> theme.selectedTextColor
      else -> theme.textColor
    }
    labelStyle(item).setText(label, item.label, textColor)

    lock.visibility = if (item.isLocked) VISIBLE else GONE
    // The lock is always tinted with the disabled text colour. setIcon returns early when the icon
    // and colour are unchanged.
    lock.setIcon(SvgIcon.LOCK, theme.disabledTextColor)

    checkmark.visibility = if (item.isSelected) VISIBLE else GONE
    // The glyph is set only for the selected option, since the checkmark is hidden otherwise.
    if (item.isSelected) {
      styles.checkmark.setText(checkmark, CHECKMARK, theme.selectedTextColor)
    }
  }

  private fun labelStyle(item: SelectOptionRowItem): RnTextStyle =
    if (item.isSelected) styles.labelSelected else styles.label

  private fun computeFrames(item: SelectOptionRowItem, index: Int, count: Int, origin: PixelOrigin) {
    frames.clear()
    val grid = styles.grid
    val density = styles.density
    val scale = density.toFloat()
    val listWidth = (origin.widthPx / density).toFloat()
    val root = Placed(
      absX = origin.fractionX / density,
      absY = origin.fractionY / density,
      left = 0,
      top = 0,
      width = 0,
      height = 0,
    )
    // The list is padded vertically only.
    val listBox = grid.place(
      root, 0f, 0f,
      width = listWidth,
      height = OPTION_HEIGHT * count + 2f * LIST_PADDING_V,
    )

    // The first cell starts at the list's top edge and the last one ends at its
    // bottom edge, so the list padding belongs to them.
    val cellTop = if (index == 0) 0 else rowTop(grid, index)
    // Cells meet at rounded row tops, so neighbours share an edge. At scale 2 with 3 options,
    // cells span 0–88, 88–168 and 168–256 px.
    val cellBottom = if (index == count - 1) listBox.height else rowTop(grid, index + 1)
    cellHeight = cellBottom - cellTop

    // The row is placed in list coordinates, then shifted up by cellTop into this cell. For the
    // first option at scale 2 that gives a top of 8 px.
    val rowBox = grid.place(listBox, 0f, OPTION_HEIGHT * index + LIST_PADDING_V, listWidth, OPTION_HEIGHT)
    frames[row] = rowBox.copy(top = rowBox.top - cellTop)

    // Children are positioned in the row's own frame, not the container's.
    val inRow = rowBox.copy(left = 0, top = 0)

    // Width the lock and the checkmark take to the right of the label.
    var trailing = if (item.isLocked) ICON_MARGIN_LEFT + LOCK_SIZE else 0f
    // The checkmark is measured in px and converted to dp by scale, like every layout value here.
    var checkWidth = 0f
    var checkHeight = 0f
    if (item.isSelected) {
      val (cw, ch) = styles.checkmark.measure(CHECKMARK, 0f, MeasureMode.UNDEFINED)
      checkWidth = cw / scale
      checkHeight = ch / scale
      trailing += checkWidth + ICON_MARGIN_LEFT
    }

    // The label takes what the padding and icons leave, and is measured into
    // that width for vertical centring.
    val labelWidth = listWidth - 2f * OPTION_PADDING_H - trailing
    // The width is passed in px with EXACTLY, so wrapping matches the drawn label. The returned
    // height is converted back to dp.
    val labelHeight = labelStyle(item).measure(item.label, labelWidth * scale, MeasureMode.EXACTLY).second / scale
    frames[label] = grid.place(
      inRow,
      OPTION_PADDING_H, (OPTION_HEIGHT - labelHeight) / 2f, labelWidth, labelHeight,
      isText = true,
    )

    // right tracks, in dp, where the last placed item ends.
    var right = labelWidth + OPTION_PADDING_H
    if (item.isLocked) {
      val lockLeft = right + ICON_MARGIN_LEFT
      val lockBox = grid.place(
        inRow, lockLeft, (OPTION_HEIGHT - LOCK_SIZE) / 2f, LOCK_SIZE, LOCK_SIZE,
      )
      frames[lock] = grid.place(lockBox, 0f, 0f, LOCK_SIZE, LOCK_SIZE)
      right = lockLeft + LOCK_SIZE
    }
    if (item.isSelected) {
      val checkBox = grid.place(inRow, right + ICON_MARGIN_LEFT, (OPTION_HEIGHT - checkHeight) / 2f, checkWidth, checkHeight)
      // This keeps the left and top from checkBox but rounds the width and height as text.
      frames[checkmark] = grid.place(checkBox, 0f, 0f, checkWidth, checkHeight, isText = true)
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // The width comes from the parent; the height is this option's cell.
    frames.forEach { (view, frame) ->
      view.measure(
        MeasureSpec.makeMeasureSpec(frame.width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(frame.height, MeasureSpec.EXACTLY),
      )
    }
    // The width is taken from the spec whatever its mode, and the height is always cellHeight.
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), cellHeight)
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    frames.forEach { (view, frame) ->
      view.layout(frame.left, frame.top, frame.right, frame.bottom)
    }
  }

  /**
   * Example at scale 2: index 1 gives (40 + 4) × 2 = 88 px.
   */
  companion object {
    /** The top edge, in px, of the nth option's row. */
    fun rowTop(grid: YogaPixelGrid, index: Int): Int =
      grid.roundToPixels((OPTION_HEIGHT * index + LIST_PADDING_V).toDouble()).toInt()
  }
}
