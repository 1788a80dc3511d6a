/*
 * A D-pad list of channel rows backed by EpgChannelRowAdapter, with selection, focus and theme
 * exposed to React Native through callbacks and imperative methods. Data enters through
 * setChannels, appendChannels and setProgramBlocks. The theme props only reach the rows when
 * commitTheme copies them into the adapter. Each selection change rebinds the old and new focused
 * rows and redraws the focus border. It then reports the index through onFocusChange and calls
 * onEndReached once per item count when the selection is near the end.
 */
package com.telbevia.epglist

import android.content.Context
import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import com.rubensousa.dpadrecyclerview.DpadRecyclerView
import com.rubensousa.dpadrecyclerview.OnViewHolderSelectedListener

/**
 * Selecting any of the last this many rows requests more rows; with 20 rows, positions 15 to 19
 * qualify.
 */
internal const val END_REACHED_THRESHOLD_ROWS = 5

class EpgChannelListView(context: Context) : DpadRecyclerView(context) {

  private val rowAdapter = EpgChannelRowAdapter()

  var onFocusChange: ((index: Int) -> Unit)? = null
  var onChannelSelect: ((index: Int) -> Unit)? = null
  var onChannelLongPress: ((index: Int) -> Unit)? = null
  var onEndReached: (() -> Unit)? = null

  /**
   * Item count at which onEndReached last fired, or -1 if it has not fired. Each count fires at
   * most once, and appending rows changes the count, which allows the next request.
   */
  private var lastEndReachedForCount = -1
  /**
   * Makes commitInitialSelection a one-shot; nothing here resets it, not even setChannels.
   */
  private var isInitialSelectionApplied = false

  // ── Theme props ───────────────────────────────────────────────────────────
  var channelSectionBg: Int = 0
  var epgLogoBg: Int = 0
  var epgTitleColor: Int = Color.WHITE
  var epgNowColor: Int = Color.WHITE
  var epgTimeColor: Int = Color.WHITE
  var programBlockBg: Int = Color.DKGRAY
  var programBlockCurrentBg: Int = Color.GRAY
  var noEpgInformationText: String = ""
  var playIndicatorColor: Int = Color.WHITE
  var activeStreamId: String = ""
  var showPrograms: Boolean = true
  var frozenTranslateXDp: Double = 0.0
  var initialFocusIndex: Int = 0
  /**
   * FocusHighlightDecoration reads this directly on every draw; Color.TRANSPARENT (0, the default)
   * disables the border.
   */
  var focusedRowBorderColor: Int = 0

  init {
    adapter = rowAdapter

    // Wire adapter click/long-press to RN event callbacks
    rowAdapter.onChannelSelect = { index -> onChannelSelect?.invoke(index) }
    rowAdapter.onChannelLongPress = { index -> onChannelLongPress?.invoke(index) }

    // Draws the border around the focused row
    addItemDecoration(FocusHighlightDecoration(this))

    // On selection change, rebind the program blocks of the previous and the
    // new focused row, report the focus and request more rows near the end
    addOnViewHolderSelectedListener(object : OnViewHolderSelectedListener {
      override fun onViewHolderSelected(
          parent: DpadRecyclerView,
          child: RecyclerView.ViewHolder?,
          position: Int,
          subPosition: Int
      ) {
        if (position < 0) return
        // Runs later on the UI thread, so the rebinding happens after this callback returns, while
        // onFocusChange below fires at once.
        post {
          // Returns the previously focused position, or a negative value if there was none. Rows
          // without a laid-out holder are skipped here.
          val prev = rowAdapter.setFocusedPosition(position)
          if (prev >= 0) {
            (findViewHolderForAdapterPosition(prev) as? EpgChannelRowAdapter.ChannelViewHolder)
              ?.let { rowAdapter.bindProgramBlocks(it, prev) }
          }
          (findViewHolderForAdapterPosition(position) as? EpgChannelRowAdapter.ChannelViewHolder)
            ?.let { rowAdapter.bindProgramBlocks(it, position) }
          // Makes FocusHighlightDecoration redraw the border around the newly selected row.
          invalidateItemDecorations()
        }
        onFocusChange?.invoke(position)
        val count = rowAdapter.itemCount
        // With 50 rows, selecting 45 fires and stores 50; moving on to 46 through 49 does not fire
        // again until the count changes.
        if (count > 0 && position >= count - END_REACHED_THRESHOLD_ROWS &&
            lastEndReachedForCount != count) {
          lastEndReachedForCount = count
          onEndReached?.invoke()
        }
      }

      override fun onViewHolderSelectedAndAligned(
          parent: DpadRecyclerView,
          child: RecyclerView.ViewHolder?,
          position: Int,
          subPosition: Int
      ) = Unit
    })
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Fill the parent
    layoutParams?.apply {
      width = LayoutParams.MATCH_PARENT
      height = LayoutParams.MATCH_PARENT
    }
  }

  // ── Imperative methods ────────────────────────────────────────────────────

  fun setChannels(channels: List<ChannelItem>) {
    // Resetting lets the new list trigger onEndReached even when it has the same count as the
    // previous one.
    lastEndReachedForCount = -1
    rowAdapter.setChannels(channels)
  }

  fun appendChannels(channels: List<ChannelItem>) {
    rowAdapter.appendChannels(channels)
  }

  /**
   * Calls made before any rows exist are no-ops and can be repeated; the first call made with rows
   * is the only one that acts.
   */
  fun commitInitialSelection() {
    if (isInitialSelectionApplied) return
    if (rowAdapter.itemCount == 0) return
    isInitialSelectionApplied = true
    val itemCount = rowAdapter.itemCount
    val target = initialFocusIndex
    // A target of 0 or one out of range leaves the selection unchanged, but the flag is already
    // set. For example, target 7 with 5 rows does nothing and is never retried.
    if (target in 1 until itemCount) {
      setSelectedPosition(target)
    }
  }

  fun requestFocusAtIndex(index: Int) {
    // Out-of-range indices are ignored.
    if (index < 0 || index >= rowAdapter.itemCount) return
    // Selects the row, then focuses the list, which puts focus on the selected row
    setSelectedPosition(index)
    requestFocus()
  }

  fun setProgramBlocks(streamId: String, blocks: List<ProgramBlock>) {
    // A null result returns without rebinding; otherwise the visible holder at that position, if
    // there is one, is rebound with the new blocks.
    val position = rowAdapter.setProgramBlocks(streamId, blocks) ?: return
    (findViewHolderForAdapterPosition(position) as? EpgChannelRowAdapter.ChannelViewHolder)
      ?.let { rowAdapter.bindProgramBlocks(it, position) }
  }

  /**
   * The offset is stored in the adapter first, so rows bound later use it. Only the on-screen
   * focused row is animated, after conversion from dp to pixels: 40 dp at density 2.0 becomes 80
   * px.
   */
  fun panFocusedRowTo(offsetDp: Double) {
    rowAdapter.setFocusedPanOffsetDp(offsetDp)
    val position = selectedPosition
    val holder = (findViewHolderForAdapterPosition(position) as? EpgChannelRowAdapter.ChannelViewHolder)
        ?: return
    val scale = resources.displayMetrics.density
    holder.trackView.animateOffsetTo((offsetDp * scale).toFloat())
  }

  /**
   * The invalidation at the end redraws the focus border with the current focusedRowBorderColor.
   */
  fun commitTheme() {
    rowAdapter.setPlayIndicatorColor(playIndicatorColor)
    rowAdapter.setActiveStreamId(activeStreamId)
    rowAdapter.setShowPrograms(showPrograms)
    rowAdapter.setTheme(
        channelSectionBg,
        epgLogoBg,
        epgTitleColor,
        epgNowColor,
        epgTimeColor,
        programBlockBg,
        programBlockCurrentBg,
        noEpgInformationText,
        frozenTranslateXDp
    )
    invalidateItemDecorations()
  }
}
