/*
 * Renders one channel row as a plain ViewGroup that positions every child itself from a table of
 * precomputed frames. bind stores the theme, pushes text, icons and visibility into the children,
 * then computeFrames turns dp sizes into pixel frames through the styles' grid and records them in
 * a view-to-frame map. onMeasure and onLayout only replay that map, so bind must run before a
 * layout pass for the row to have a height and any frames. Logos load through Glide, and a request
 * is skipped when the same source is bound again.
 */
package com.telbevia.nativelist

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.facebook.react.uimanager.BackgroundStyleApplicator
import com.facebook.react.uimanager.LengthPercentage
import com.facebook.react.uimanager.LengthPercentageType
import com.facebook.react.uimanager.style.BorderRadiusProp
import com.facebook.react.uimanager.style.LogicalEdge
import com.facebook.react.views.view.ReactViewGroup
import kotlin.math.ceil

// Layout values of a channel row, in dp.

private const val CARD_MARGIN_H = 5f
private const val CARD_HEIGHT = 100f
private const val CARD_RADIUS = 4f
private const val CARD_PADDING = 5f
private const val CARD_BORDER = 1f
private const val LOGO_WIDTH = 120f
private const val CONTENT_PADDING_LEFT = 8f
private const val CONTENT_PADDING_RIGHT = 20f
private const val CONTENT_GAP = 4f
private const val ROW_GAP = 8f
private const val TIME_MIN_WIDTH = 48f
internal const val PROGRESS_HEIGHT = 4f
private const val PROGRESS_RADIUS = 3f
internal const val PROGRESS_MARGIN_TOP = 6f
private const val PLAY_SIZE = 24f
private const val PLAY_RIGHT = 5f
private const val PLAY_MARGIN_TOP = -8f
private const val META_RIGHT = 5f
private const val META_BUTTON = 24f
private const val META_GAP = 8f
private const val SMALL_ICON = 16f
private const val SEPARATOR_HEIGHT = 6f
/**
 * The distance from one row's top to the next: the 100 dp card plus the 6 dp separator, so 106 dp.
 */
private const val ROW_PITCH = CARD_HEIGHT + SEPARATOR_HEIGHT

/**
 * A single channel row, laid out from precomputed pixel frames with one `layout()` per sub-view.
 */
class ChannelRowView(context: Context, private val styles: ChannelRowStyles) :
  ViewGroup(context) {

  /** The focusable card. */
  val card = ReactViewGroup(context)
  private val logoBox = ReactViewGroup(context)
  private val logo = ImageView(context)
  private val play = SvgIconView(context)
  private val title = styles.title.createView()
  private val nowTime = styles.epg.createView()
  private val nowTitle = styles.epg.createView()
  private val nextTime = styles.epg.createView()
  private val nextTitle = styles.epg.createView()
  private val noEpg = styles.epg.createView()
  private val track = ReactViewGroup(context)
  private val bar = ReactViewGroup(context)
  private val num = styles.num.createView()
  private val lock = SvgIconView(context)
  private val favorite = SvgIconView(context)

  /**
   * Frames of the children used by the current item, rebuilt on each bind; views left out of it
   * are neither measured nor laid out by this row.
   */
  private val frames = HashMap<View, Placed>()
  /**
   * Pixel height reported by onMeasure; it is set in computeFrames.
   */
  private var cellHeight = 0
  /**
   * Source of the last logo request, used to skip reloading the same image.
   */
  private var loadedLogo: String? = null
  private var theme = ChannelRowTheme.EMPTY

  init {
    clipChildren = false
    isFocusable = false
    card.isFocusable = true
    card.isLongClickable = true
    logo.scaleType = ImageView.ScaleType.FIT_CENTER
    logoBox.setOverflow("hidden")
    logoBox.addView(logo)
    track.setOverflow("hidden")
    track.addView(bar)
    for (child in listOf(
      logoBox,
      play,
      title,
      nowTime,
      nowTitle,
      nextTime,
      nextTitle,
      noEpg,
      track,
      num,
      lock,
      favorite,
    )) {
      card.addView(child)
    }
    addView(card)

    BackgroundStyleApplicator.setBorderRadius(
      card,
      BorderRadiusProp.BORDER_RADIUS,
      LengthPercentage(CARD_RADIUS, LengthPercentageType.POINT),
    )
    BackgroundStyleApplicator.setBorderWidth(card, LogicalEdge.ALL, CARD_BORDER)
    BackgroundStyleApplicator.setBorderRadius(
      track,
      BorderRadiusProp.BORDER_RADIUS,
      LengthPercentage(PROGRESS_RADIUS, LengthPercentageType.POINT),
    )
    // Focus changes swap the card between its normal and hover background without a rebind.
    card.setOnFocusChangeListener { _, _ -> applyCardBackground() }
  }

  /**
   * Binds [item] as row [index] of [count] and recomputes the frames. The last row
   * ([index] == [count] - 1) is only as tall as the card, without the separator below it.
   */
  fun bind(
    item: ChannelRowItem,
    index: Int,
    count: Int,
    theme: ChannelRowTheme,
    origin: PixelOrigin,
  ) {
    // Colors are re-applied only when the new theme is not equal to the one already bound.
    if (this.theme != theme) {
      this.theme = theme
      BackgroundStyleApplicator.setBorderColor(card, LogicalEdge.ALL, theme.cardBorder)
      BackgroundStyleApplicator.setBackgroundColor(logoBox, theme.logoBg)
      BackgroundStyleApplicator.setBackgroundColor(track, theme.progressBg)
      BackgroundStyleApplicator.setBackgroundColor(bar, theme.progressBarBg)
    }
    applyCardBackground()
    bindContent(item)
    computeFrames(item, index, count, origin)
    // An empty item logo falls back to the theme placeholder; if that is empty too, loadLogo
    // clears the image.
    loadLogo(item.logo.ifEmpty { theme.placeholderUri })
    requestLayout()
  }

  private fun applyCardBackground() {
    BackgroundStyleApplicator.setBackgroundColor(
      card,
      if (card.isFocused) theme.cardHoverBg else theme.cardBg,
    )
  }

  private fun bindContent(item: ChannelRowItem) {
    styles.title.setText(title, item.name, theme.titleColor)
    styles.num.setText(num, item.num, theme.cardText)
    val epg = item.epg
    // With no EPG only the noEpg label shows, and with an EPG whose now and next are both null no
    // EPG text shows at all. These rules must match the body that computeFrames builds.
    nowTime.visibility = if (epg?.now != null) VISIBLE else GONE
    nowTitle.visibility = nowTime.visibility
    nextTime.visibility = if (epg?.next != null) VISIBLE else GONE
    nextTitle.visibility = nextTime.visibility
    noEpg.visibility = if (epg == null) VISIBLE else GONE
    track.visibility = if (epg?.progress != null) VISIBLE else GONE
    if (epg != null) {
      epg.now?.let {
        styles.epg.setText(nowTime, it.time, theme.timeColor)
        styles.epg.setText(nowTitle, it.title, theme.nowColor)
      }
      epg.next?.let {
        styles.epg.setText(nextTime, it.time, theme.timeColor)
        styles.epg.setText(nextTitle, it.title, theme.nextColor)
      }
    } else {
      styles.epg.setText(noEpg, theme.noEpgText, theme.nowColor)
    }
    play.visibility = if (item.isActive) VISIBLE else GONE
    play.setIcon(SvgIcon.PLAY, theme.playColor)
    lock.visibility = if (item.isLocked) VISIBLE else GONE
    lock.setIcon(SvgIcon.LOCK, theme.cardText)
    favorite.visibility = if (item.canFavorite) VISIBLE else GONE
    if (item.isFavorite) {
      favorite.setIcon(SvgIcon.FAVORITE_FILLED, theme.favoriteColor)
    } else {
      favorite.setIcon(SvgIcon.FAVORITE_BORDER, theme.cardText)
    }
  }

  // -- Layout ------------------------------------------------------------------------------------

  /** Records the frames of all sub-views, placed at integer pixels through the grid. */
  private fun computeFrames(
    item: ChannelRowItem,
    index: Int,
    count: Int,
    origin: PixelOrigin,
  ) {
    frames.clear()
    val grid = styles.grid
    val density = styles.density
    // Converts the pixel width to dp; every later offset is in dp, and the grid turns it into
    // pixels.
    val listWidth = (origin.widthPx / density).toFloat()

    // The last row is only as tall as the card; every other cell spans the rounded distance
    // to the next row's top, separator included.
    val isLast = index == count - 1
    // The first Placed carries the origin's fractional pixel offsets converted to dp, so the row
    // is placed relative to where the list actually sits.
    val rowTop = grid.place(
      Placed(origin.fractionX / density, origin.fractionY / density, 0, 0, 0, 0),
      0f,
      index * ROW_PITCH,
      listWidth,
      if (isLast) CARD_HEIGHT else ROW_PITCH,
    )
    cellHeight = if (isLast) {
      rowTop.height
    } else {
      // The difference of two rounded tops makes each cell end exactly where the next begins, so
      // rows neither gap nor overlap even when 106 dp is not a whole number of pixels.
      cellTop(grid, index + 1) - cellTop(grid, index)
    }

    // Each child frame is placed in a copy of its parent's box with left and top reset to zero,
    // because layout() positions a view relative to its own parent.
    val cardBox = grid.place(rowTop.copy(left = 0, top = 0), CARD_MARGIN_H, 0f, listWidth, CARD_HEIGHT)
    frames[card] = cardBox
    // The inset is 6 dp (5 dp padding plus a 1 dp border), which leaves 88 dp of inner height.
    val inset = CARD_PADDING + CARD_BORDER
    val innerHeight = CARD_HEIGHT - 2 * inset
    frames[logoBox] = grid.place(cardBox.copy(left = 0, top = 0), inset, inset, LOGO_WIDTH, innerHeight)
    frames[logo] =
      grid.place(frames[logoBox]!!.copy(left = 0, top = 0), 0f, 0f, LOGO_WIDTH, innerHeight)
    frames[play] = grid.place(
      cardBox.copy(left = 0, top = 0),
      listWidth - PLAY_SIZE - CARD_BORDER - PLAY_RIGHT,
      innerHeight * 0.5f + CARD_BORDER + PLAY_MARGIN_TOP,
      PLAY_SIZE,
      PLAY_SIZE,
    )

    val contentX = inset + LOGO_WIDTH
    // Example: a 400 dp list gives contentWidth = 400 - 12 - 120 = 268 dp and textWidth = 268 - 8
    // - 20 = 240 dp.
    val contentWidth = listWidth - 2 * inset - LOGO_WIDTH
    val textWidth = contentWidth - CONTENT_PADDING_LEFT - CONTENT_PADDING_RIGHT
    val area = cardBox.copy(left = 0, top = 0)

    // The title's height, measured at the text width.
    val scale = density.toFloat()
    // measure returns a width and height pair in pixels; dividing by the density brings the height
    // back to dp.
    val titleH = styles.title.measure(item.name, textWidth * scale, MeasureMode.EXACTLY).second / scale

    // Children are collected in display order, title first, and their heights set the body height
    // before anything is placed.
    val body = ArrayList<ContentChild>()
    body.add(ContentChild.Text(title, titleH))
    if (item.epg == null) {
      body.add(epgRow(null, noEpg, theme.noEpgText, textWidth))
    } else {
      item.epg.now?.let {
        body.add(epgRow(nowTime to it.time, nowTitle, it.title, textWidth))
      }
      item.epg.next?.let {
        body.add(epgRow(nextTime to it.time, nextTitle, it.title, textWidth))
      }
      item.epg.progress?.let { percent -> body.add(ContentChild.Progress(percent.toFloat())) }
    }
    var bodyHeight = 0f
    body.forEachIndexed { i, child ->
      if (i > 0) bodyHeight += CONTENT_GAP
      bodyHeight += child.outerHeight
    }
    // The body is centred vertically inside the card's padding.
    val bodyY = inset + (innerHeight - bodyHeight) / 2f
    // bodyBox is not a view, so it keeps its offset, and the frames placed inside it stay relative
    // to the card.
    val bodyBox = grid.place(area, contentX, bodyY, contentWidth, bodyHeight)
    var cursor = 0f
    // The second pass uses the same gaps and outer heights as the first, so the cursor ends at
    // bodyHeight.
    body.forEachIndexed { i, child ->
      if (i > 0) cursor += CONTENT_GAP
      when (child) {
        is ContentChild.Text -> {
          frames[child.view] = grid.place(bodyBox, CONTENT_PADDING_LEFT, cursor, textWidth, child.height, true)
        }
        is ContentChild.Row -> {
          val rowBox = grid.place(bodyBox, CONTENT_PADDING_LEFT, cursor, textWidth, child.height)
          child.time?.let {
            frames[it] = grid.place(rowBox, 0f, 0f, child.timeWidth, child.height, true)
          }
          // The value starts after the time column plus an 8 dp gap, or at the row start when
          // there is no time label.
          val valueLeft = if (child.time != null) child.timeWidth + ROW_GAP else 0f
          frames[child.value] =
            grid.place(rowBox, valueLeft, 0f, textWidth - valueLeft, child.height, true)
        }
        is ContentChild.Progress -> {
          val trackBox =
            grid.place(bodyBox, CONTENT_PADDING_LEFT, cursor + PROGRESS_MARGIN_TOP, textWidth, PROGRESS_HEIGHT)
          frames[track] = trackBox
          frames[bar] =
            grid.place(trackBox.copy(left = 0, top = 0), 0f, 0f, 0.01f * (child.percent * textWidth), PROGRESS_HEIGHT)
        }
      }
      cursor += child.outerHeight
    }

    computeMetaFrames(item, cardBox.copy(left = 0, top = 0), listWidth)
  }

  /** Measures an EPG row: the time label (at least [TIME_MIN_WIDTH] wide) and the value beside it. */
  private fun epgRow(time: Pair<TextView, String>?, value: TextView, text: String, textWidth: Float): ContentChild.Row {
    val scale = styles.density.toFloat()
    val timeWidth: Float
    val timeH: Float
    if (time != null) {
      val (w, h) = styles.epg.measure(time.second, 0f, MeasureMode.UNDEFINED)
      // The time column is at least 48 dp wide so short times line up; a longer measured time
      // widens only its own row.
      timeWidth = maxOf(TIME_MIN_WIDTH, w / scale)
      timeH = h / scale
    } else {
      timeH = 0f
      timeWidth = 0f
    }
    // The value narrows by the time column and the gap, and the row height is the taller of the
    // two measured texts.
    val valueWidth = textWidth - (if (time != null) ROW_GAP + timeWidth else 0f)
    val valueH = styles.epg.measure(text, valueWidth * scale, MeasureMode.EXACTLY).second / scale
    return ContentChild.Row(time?.first, value, timeWidth, maxOf(timeH, valueH))
  }

  /** Lays out the number, lock and favorite in a shared row, right-aligned. */
  private fun computeMetaFrames(item: ChannelRowItem, area: Placed, listWidth: Float) {
    val grid = styles.grid
    val scale = styles.density.toFloat()
    val (w, h) = styles.num.measure(item.num, 0f, MeasureMode.UNDEFINED)
    val numWidth = w / scale
    val numHeight = h / scale

    val buttons = ArrayList<SvgIconView>()
    if (item.isLocked) buttons.add(lock)
    if (item.canFavorite) buttons.add(favorite)
    // Each button adds its 24 dp size plus an 8 dp gap: a 20 dp number with lock and favorite
    // gives 20 + 2 × 32 = 84 dp.
    val metaWidth = numWidth + buttons.size * (META_BUTTON + META_GAP)
    // Without buttons the box is as tall as the number; with buttons it is at least 24 dp.
    val metaHeight = if (buttons.isEmpty()) numHeight else maxOf(numHeight, META_BUTTON)
    val metaBox = grid.place(
      area,
      listWidth - metaWidth - CARD_BORDER - META_RIGHT,
      CARD_BORDER,
      metaWidth,
      metaHeight,
    )
    frames[num] = grid.place(metaBox, 0f, (metaHeight - numHeight) / 2f, numWidth, numHeight, true)
    var left = numWidth
    for (button in buttons) {
      val buttonLeft = META_GAP + left
      val box = grid.place(metaBox, buttonLeft, (metaHeight - META_BUTTON) / 2f, META_BUTTON, META_BUTTON)
      if (button === lock) {
        // This evaluates to SMALL_ICON, 16 dp, centred with a 4 dp inset inside the 24 dp button.
        val iconSize = META_BUTTON - 2f * ((META_BUTTON - SMALL_ICON) / 2f)
        frames[lock] = grid.place(box, (META_BUTTON - iconSize) / 2f, (META_BUTTON - iconSize) / 2f, iconSize, iconSize)
      } else {
        // The favorite is centred using the placeholder size, converted from pixels to dp.
        val iconSize = styles.favoritePlaceholderPx / scale
        val placed = grid.place(box, (META_BUTTON - iconSize) / 2f, (META_BUTTON - iconSize) / 2f, iconSize, iconSize, true)
        // Example: density 2 gives 32 px; the small subtraction keeps a product that lands a hair
        // above a whole number from rounding up to the next pixel.
        val svgPx = ceil(SMALL_ICON * styles.density - 0.0001).toInt()
        // Keeps the placed position but sizes the icon to whole pixels of the small icon size.
        frames[favorite] =
          Placed(placed.absX, placed.absY, placed.left, placed.top, svgPx, svgPx)
      }
      // The next button starts after this one, so each gap falls before its button.
      left = buttonLeft + META_BUTTON
    }
  }

  // -- Logo --------------------------------------------------------------------------------------

  private fun loadLogo(uri: String) {
    // Binding the same source again leaves the current image and any running request untouched.
    if (uri == loadedLogo) return
    loadedLogo = uri
    if (uri.isEmpty()) {
      // Clearing cancels any pending Glide request, so a late result cannot refill the emptied
      // image.
      Glide.with(logo).clear(logo)
      logo.setImageDrawable(null)
      return
    }
    Glide.with(logo).load(toLoadable(uri)).apply(
      RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).priority(Priority.LOW),
    ).into(logo)
  }

  /** Normalises a logo reference to Glide-loadable form (schemed URI or a resource name). */
  private fun toLoadable(source: String): Any {
    // References with a scheme pass straight to Glide; otherwise a drawable of that name in the
    // app package becomes an android.resource URI, and an unknown name (id 0) is handed to Glide
    // as given.
    if (source.contains("://")) return source
    val id = context.resources.getIdentifier(source, "drawable", context.packageName)
    if (id != 0) return Uri.parse("android.resource://${context.packageName}/$id")
    return source
  }

  // -- Host View ---------------------------------------------------------------------------------

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Each framed child is measured exactly to its frame; the row takes its width from the parent,
    // while its height is always cellHeight.
    for ((view, frame) in frames) {
      view.measure(
        MeasureSpec.makeMeasureSpec(frame.width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(frame.height, MeasureSpec.EXACTLY),
      )
    }
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), cellHeight)
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    // Each frame is applied relative to that view's own parent, whether that is this row, the
    // card, the logo box or the track.
    for ((view, frame) in frames) {
      view.layout(frame.left, frame.top, frame.right, frame.bottom)
    }
  }

  companion object {
    /** The integer pixel top of row [index], as rounded by [YogaPixelGrid]. */
    fun cellTop(grid: YogaPixelGrid, index: Int): Int {
      // Example: index 3 sits at 318 dp before rounding; the difference between consecutive
      // results gives a cell's height.
      return grid.roundToPixels((index * ROW_PITCH).toDouble()).toInt()
    }
  }
}
