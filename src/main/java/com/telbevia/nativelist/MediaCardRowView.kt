package com.telbevia.nativelist

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.facebook.react.uimanager.BackgroundStyleApplicator
import com.facebook.react.uimanager.LengthPercentage
import com.facebook.react.uimanager.LengthPercentageType
import com.facebook.react.uimanager.style.BorderRadiusProp
import com.facebook.react.uimanager.style.LogicalEdge
import com.facebook.react.views.view.ReactViewGroup
import kotlin.math.max

private const val CARD_HEIGHT = 320f

private const val CARD_BORDER = 1f

private const val CARD_RADIUS = 16f

private const val ALT_NAME_LINES = 2

private const val BADGE_SIZE = 28f

private const val BADGE_ICON = 16f

private const val BADGE_INSET = 8f

private const val ALT_NAME_INSET = 12f

private const val STAR_SIZE = 20f

private const val STAR_GAP = 2f

private const val RATING_GAP = 8f

private const val RATING_MARGIN = 12f

/** Space between two cards, horizontally and vertically. */
private const val GAP = 16f

/** The grid's row pitch: a card and the gap below it. */
private const val ROW_PITCH = CARD_HEIGHT + GAP

/** Extra space below the last row's card. */
private const val LIST_PADDING_BOTTOM = 12f

internal const val FOCUS_LIFT = -8f

/** The star path's viewBox size. */
private const val STAR_VIEWBOX = 24f

private const val STAR_COUNT = 5

/**
 * One media card in a list cell, placed as one column of a `spanCount`-wide grid. Its height is known
 * before the poster loads, so the list lays cells out without re-measuring as images arrive.
 */
class MediaCardRowView(
  context: Context,
  private val styles: MediaCardRowStyles,
) : ViewGroup(context) {
  val card = ReactViewGroup(context)
  private val poster = ImageView(context)
  private val altName: TextView = styles.altName.createView()
  private val badge = ReactViewGroup(context)
  private val lock = SvgIconView(context)
  private val stars: List<SvgIconView> = List(STAR_COUNT) { SvgIconView(context) }
  private val ratingText: TextView = styles.rating.createView()

  private var theme: MediaCardRowTheme = MediaCardRowTheme.EMPTY
  private var starIcon: SvgIcon? = null

  /** The frame each child is measured and laid out in, recomputed on every bind. */
  private val frames = HashMap<View, Placed>()

  private var cellHeight = 0
  private var loadedPoster: String? = null
  private var isPosterFailed = false

  init {
    // The focus lift moves the card up through translationY, past the row's top edge; clipping
    // would cut it off.
    clipChildren = false
    // The row itself is never a focus target; the card inside is.
    isFocusable = false

    card.isFocusable = true
    // `hidden` clips the card's content, so the poster follows the card's rounded corners.
    card.setOverflow("hidden")

    poster.scaleType = ImageView.ScaleType.CENTER_CROP

    badge.addView(lock)
    for (child in listOf<View>(poster, altName, badge) + stars + ratingText) {
      card.addView(child)
    }
    addView(card)

    BackgroundStyleApplicator.setBorderRadius(card, BorderRadiusProp.BORDER_RADIUS, LengthPercentage(CARD_RADIUS, LengthPercentageType.POINT))
    BackgroundStyleApplicator.setBorderWidth(card, LogicalEdge.ALL, CARD_BORDER)
    BackgroundStyleApplicator.setBorderRadius(badge, BorderRadiusProp.BORDER_RADIUS, LengthPercentage(14f, LengthPercentageType.POINT))

    card.setOnFocusChangeListener { _, _ -> applyFocusState() }
  }

  fun bind(
    item: MediaCardRowItem,
    index: Int,
    count: Int,
    spanCount: Int,
    theme: MediaCardRowTheme,
    origin: PixelOrigin,
  ) {
    // Data-class equality compares every color and the star path, so the star icon is rebuilt only
    // when something visual changed. While the theme still equals EMPTY, starIcon stays null and
    // the stars get no icon.
    if (this.theme != theme) {
      this.theme = theme
      BackgroundStyleApplicator.setBackgroundColor(badge, theme.overlay)
      starIcon = SvgIcon(theme.starPath, STAR_VIEWBOX)
    }
    // This runs on every bind because a recycled card may be focused and the colors may have just
    // changed.
    applyFocusState()
    bindContent(item)
    computeFrames(item, index, count, spanCount, origin)
    loadPoster(item.poster)
    requestLayout()
  }

  private fun applyFocusState() {
    val focused = card.isFocused
    BackgroundStyleApplicator.setBackgroundColor(card, if (focused) theme.cardHoverBg else theme.cardBg)
    BackgroundStyleApplicator.setBorderColor(card, LogicalEdge.ALL, if (focused) theme.cardHoverBorder else theme.cardBorder)
    // Unfocused the lift is 0f, so assigning it lands on exactly the resting position.
    card.translationY = if (focused) styles.focusLiftPx else 0f
  }

  private fun bindContent(item: MediaCardRowItem) {
    // The text resets on every bind: a recycled card must never show the previous title or rating.
    styles.altName.setText(altName, item.name, theme.altNameColor)

    val locked = item.isLocked
    badge.visibility = if (locked) View.VISIBLE else View.GONE
    // The lock icon is recolored even when the badge is hidden, so it already matches the theme
    // when shown.
    lock.setIcon(SvgIcon.LOCK, theme.textColor)

    val rating = item.rating
    ratingText.visibility = if (rating != null) View.VISIBLE else View.GONE
    val star = starIcon
    stars.forEachIndexed { i, view ->
      view.visibility = if (rating != null) View.VISIBLE else View.GONE
      if (star != null) {
        val color = if (rating != null && i < rating.filledStars) theme.starColor else theme.starEmptyColor
        view.setIcon(star, color)
      }
    }
    if (rating != null) styles.rating.setText(ratingText, rating.text, theme.textColor)
  }

  // region Frames

  private fun computeFrames(
    item: MediaCardRowItem,
    index: Int,
    count: Int,
    spanCount: Int,
    origin: PixelOrigin,
  ) {
    // Clearing first matters: only views that get a frame below are measured and laid out. Without
    // it, a recycled card would keep the badge or rating frames of its previous item.
    frames.clear()
    val grid = styles.grid
    val density = styles.density

    val scale = density.toFloat()
    val rowWidth = (origin.widthPx / density).toFloat()
    val row = Placed(origin.fractionX / density, origin.fractionY / density, 0, 0, 0, 0)

    // A spanCount of zero or less is treated as one column, so the divisions below never divide by
    // zero.
    val columns = max(1, spanCount)
    val rowIndex = index / columns
    val column = index % columns
    // The last row is the row of the last item: with count 7 and 3 columns, (7 - 1) / 3 = 2, so
    // indices 6 and up are in it.
    val isLast = rowIndex == (count - 1) / columns

    // Gaps lie only between columns: a width of 368 with 3 columns gives (368 - 2 * 16) / 3 = 112
    // per card.
    val cardWidth = (rowWidth - (columns - 1) * GAP) / columns
    val top = rowTop(grid, rowIndex)
    // The last row also carries the list's bottom padding instead of the gap to a next row.
    val nextTop = if (isLast) grid.roundToPixels((rowIndex * ROW_PITCH + CARD_HEIGHT + LIST_PADDING_BOTTOM).toDouble()).toInt() else rowTop(grid, rowIndex + 1)
    // Row 1 gets round(672) - round(336) = 336. A last row at index 2 gets round(672 + 320 + 12) -
    // 672 = 332.
    cellHeight = nextTop - top

    // Each call places inside the previous frame, so the card is rounded per level: row, then
    // column, then card.
    var cardFrame = grid.place(row, 0f, rowIndex * ROW_PITCH, rowWidth, CARD_HEIGHT)
    cardFrame = grid.place(cardFrame, column * (GAP + cardWidth), 0f, cardWidth, CARD_HEIGHT)
    cardFrame = grid.place(cardFrame, 0f, 0f, cardWidth, CARD_HEIGHT)

    // The card's top is made relative to this row; its children are placed from the card's own origin.
    frames[card] = cardFrame.copy(top = cardFrame.top - top)
    val local = cardFrame.copy(left = 0, top = 0)

    val innerWidth = cardWidth - 2 * CARD_BORDER
    val rating = item.rating
    val posterHeight: Float
    if (rating != null) {
      // A band at the bottom of the face holding the stars and the rating text in one centered row.
      val bandWidth = innerWidth - 2 * RATING_MARGIN
      val (ratingWidthPx, ratingHeightPx) = styles.rating.measure(rating.text, bandWidth * scale, MeasureMode.AT_MOST)
      val ratingWidth = ratingWidthPx / scale
      val ratingHeight = ratingHeightPx / scale

      val bandHeight = max(STAR_SIZE, ratingHeight)
      // With a 16-tall rating text the band is max(20, 16) = 20, leaving 320 - 2 - 20 - 24 = 274
      // for the poster.
      posterHeight = CARD_HEIGHT - 2 * CARD_BORDER - bandHeight - 2 * RATING_MARGIN
      val band = grid.place(local, RATING_MARGIN + CARD_BORDER, posterHeight + CARD_BORDER + RATING_MARGIN, bandWidth, bandHeight)

      // The stars take 5 * 20 + 4 * 2 = 108, then an 8 gap, then the text; half the leftover width
      // goes on each side.
      val rowLeft = (bandWidth - (STAR_COUNT * STAR_SIZE + (STAR_COUNT - 1) * STAR_GAP + RATING_GAP + ratingWidth)) / 2f

      val starRow = grid.place(band, rowLeft, (bandHeight - STAR_SIZE) / 2f, STAR_COUNT * STAR_SIZE + (STAR_COUNT - 1) * STAR_GAP, STAR_SIZE)
      stars.forEachIndexed { i, view ->
        frames[view] = grid.place(starRow, i * (STAR_SIZE + STAR_GAP), 0f, STAR_SIZE, STAR_SIZE)
      }
      frames[ratingText] = grid.place(band, rowLeft + STAR_COUNT * STAR_SIZE + (STAR_COUNT - 1) * STAR_GAP + RATING_GAP, (bandHeight - ratingHeight) / 2f, ratingWidth, ratingHeight, isText = true)
    } else {
      posterHeight = CARD_HEIGHT - 2 * CARD_BORDER
    }

    // The face inside the border.
    val face = grid.place(local, CARD_BORDER, CARD_BORDER, innerWidth, posterHeight)
    frames[poster] = grid.place(face, 0f, 0f, innerWidth, posterHeight)

    val (altNameWidthPx, altNameHeightPx) = styles.altName.measure(item.name, (innerWidth - 2 * ALT_NAME_INSET) * scale, MeasureMode.AT_MOST)
    frames[altName] = grid.place(face, ALT_NAME_INSET, ALT_NAME_INSET, altNameWidthPx / scale, altNameHeightPx / scale, isText = true)

    if (item.isLocked) {
      val badgeFrame = grid.place(face, innerWidth - BADGE_INSET - BADGE_SIZE, BADGE_INSET, BADGE_SIZE, BADGE_SIZE)
      frames[badge] = badgeFrame
      // The icon is centered in the badge: (28 - 16) / 2 = 6 on each side.
      frames[lock] = grid.place(badgeFrame.copy(left = 0, top = 0), (BADGE_SIZE - BADGE_ICON) / 2, (BADGE_SIZE - BADGE_ICON) / 2, BADGE_ICON, BADGE_ICON)
    }
  }

  // endregion

  // region Poster

  private fun loadPoster(source: String) {
    // Rebinding the same source neither restarts the load nor resets a recorded failure.
    if (source == loadedPoster) return
    loadedPoster = source
    isPosterFailed = false
    updateAltName()

    // Clearing cancels any pending request, so an image loaded for an earlier item never lands in
    // this recycled card.
    if (source.isEmpty()) {
      Glide.with(poster).clear(poster)
      poster.setImageDrawable(null)
      return
    }

    Glide.with(poster)
      .load(source)
      .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).priority(Priority.LOW))
      .listener(object : RequestListener<Drawable> {
        override fun onLoadFailed(
          e: GlideException?,
          model: Any?,
          target: Target<Drawable>,
          isFirstResource: Boolean,
        ): Boolean {
          // A recycled card can fail an image its model no longer wants.
          if (model == loadedPoster) {
            isPosterFailed = true
            updateAltName()
          }
          // Returning false lets Glide carry on with its own failure handling on the target.
          return false
        }

        override fun onResourceReady(
          resource: Drawable,
          model: Any,
          target: Target<Drawable>?,
          dataSource: DataSource,
          isFirstResource: Boolean,
        ): Boolean = false
      })
      .into(poster)
  }

  /** An absent or failed poster reveals the title. */
  private fun updateAltName() {
    val source = loadedPoster
    altName.visibility = if (source.isNullOrEmpty() || isPosterFailed) View.VISIBLE else View.GONE
  }

  // endregion

  override fun onMeasure(
    widthMeasureSpec: Int,
    heightMeasureSpec: Int,
  ) {
    for ((view, frame) in frames) {
      view.measure(
        MeasureSpec.makeMeasureSpec(frame.width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(frame.height, MeasureSpec.EXACTLY),
      )
    }
    // The height is always the precomputed cellHeight, whatever the parent offers, so a poster
    // arriving later never changes the row's size.
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), cellHeight)
  }

  override fun onLayout(
    changed: Boolean,
    l: Int,
    t: Int,
    r: Int,
    b: Int,
  ) {
    for ((view, frame) in frames) {
      // The card's left is still in the list's coordinates, so it is shifted into this row's.
      val dx = if (view === card) -l else 0
      view.layout(frame.left + dx, frame.top, frame.right + dx, frame.bottom)
    }
  }

  companion object {
    /**
     * Every row's top is rounded to the pixel from the list's own origin rather than stacked from the
     * previous row's rounded height.
     */
    fun rowTop(
      grid: YogaPixelGrid,
      rowIndex: Int,
    ): Int = grid.roundToPixels((rowIndex * ROW_PITCH).toDouble()).toInt()
  }
}
