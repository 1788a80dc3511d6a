/*
 * Binds the EPG channel list to RecyclerView rows built in code, each split one to three between a
 * channel section and a panning programme track. The adapter owns a copy of the channel list, the
 * programme blocks keyed by stream id, the focused position with its pan offset, and the theme,
 * and onBindViewHolder and bindProgramBlocks read all of them. setTheme, setChannels and
 * appendChannels notify RecyclerView themselves. The other setters only store values that show on
 * a row's next bind. setProgramBlocks returns the position of the row showing a stream.
 */
package com.telbevia.epglist

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.telbevia.R

/**
 * Row height in dp, turned into pixels by the holder: at density 2.0 a row is 144 px tall.
 */
internal const val CARD_HEIGHT_DP = 72

/**
 * With zero widths the two weights alone split the row: a 1000 px row gives 250 px to the channel
 * section and 750 px to the programmes.
 */
internal const val CHANNEL_SECTION_WEIGHT = 0.25f

internal const val PROGRAM_SECTION_WEIGHT = 0.75f

internal const val ROW_MARGIN_BOTTOM_DP = 2

const val CORNER_RADIUS_DP = 4

internal const val LOGO_SIZE_DP = 64

internal const val PLAY_INDICATOR_SIZE_DP = 24

internal const val ARCHIVE_INDICATOR_SIZE_DP = 16

private val View.isVisible: Boolean get() = visibility == View.VISIBLE

/**
 * False uses GONE, so the view also gives up its layout space.
 */
internal fun View.setVisible(value: Boolean) { visibility = if (value) View.VISIBLE else View.GONE }

/**
 * One row per channel: the channel section (logo, name, play and archive indicators) beside the programme
 * section, a [ProgramTrackView] of the channel's blocks that pans horizontally.
 */
class EpgChannelRowAdapter : RecyclerView.Adapter<EpgChannelRowAdapter.ChannelViewHolder>() {

  /**
   * Given the holder's current adapter position; clicks while the position is NO_POSITION are
   * dropped.
   */
  var onChannelSelect: ((index: Int) -> Unit)? = null
  var onChannelLongPress: ((index: Int) -> Unit)? = null

  private val channels = ArrayList<ChannelItem>()
  /** Blocks by stream id, kept across channel list changes. */
  private val programs = HashMap<String, List<ProgramBlock>>()
  /**
   * Row that pans by focusedPanOffsetDp; at -1 every row uses frozenTranslateXDp.
   */
  private var focusedPosition = -1
  private var focusedPanOffsetDp = 0.0

  private var playIndicatorColor = Color.WHITE
  /**
   * Rows whose channel has this stream id show the play indicator.
   */
  private var activeStreamId = ""
  private var showPrograms = true
  private var channelSectionBg = 0
  private var epgLogoBg = 0
  private var epgTitleColor = Color.WHITE
  private var epgNowColor = Color.WHITE
  private var epgTimeColor = Color.WHITE
  private var programBlockBg = Color.DKGRAY
  private var programBlockCurrentBg = Color.GRAY
  private var noEpgInformationText = ""
  private var frozenTranslateXDp = 0.0

  /**
   * Builds the row views in code: the item view is a new LinearLayout, and parent lends only its
   * context and resources.
   */
  class ChannelViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LinearLayout(parent.context)) {
    private val density = parent.resources.displayMetrics.density
    val channelSection = LinearLayout(parent.context)
    val logo = ImageView(parent.context)
    val name = TextView(parent.context)
    val playIndicator = ImageView(parent.context)
    val archiveIndicator = ImageView(parent.context)
    val programSection = FrameLayout(parent.context)
    val trackView = ProgramTrackView(parent.context)
    val noEpg = TextView(parent.context)

    init {
      (itemView as LinearLayout).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(CARD_HEIGHT_DP)).apply {
          bottomMargin = dp(ROW_MARGIN_BOTTOM_DP)
        }
        // The row is the D-pad focus target.
        isFocusable = true
        addView(channelSection, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, CHANNEL_SECTION_WEIGHT))
        addView(programSection, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, PROGRAM_SECTION_WEIGHT))
      }
      channelSection.gravity = Gravity.CENTER_VERTICAL
      logo.scaleType = ImageView.ScaleType.FIT_CENTER
      channelSection.addView(logo, LinearLayout.LayoutParams(dp(LOGO_SIZE_DP), dp(LOGO_SIZE_DP)))
      name.maxLines = 1
      name.ellipsize = TextUtils.TruncateAt.END
      // Weight 1 gives the name the width left beside the logo and indicators, and a single
      // ellipsized line cuts long names at the end.
      channelSection.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      playIndicator.setImageResource(R.drawable.ic_epg_play)
      channelSection.addView(playIndicator, LinearLayout.LayoutParams(dp(PLAY_INDICATOR_SIZE_DP), dp(PLAY_INDICATOR_SIZE_DP)))
      archiveIndicator.setImageResource(R.drawable.ic_epg_archive)
      channelSection.addView(archiveIndicator, LinearLayout.LayoutParams(dp(ARCHIVE_INDICATOR_SIZE_DP), dp(ARCHIVE_INDICATOR_SIZE_DP)))
      programSection.addView(trackView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      // Added after the track, so the no-EPG text draws over it at the start, centred vertically.
      programSection.addView(
          noEpg,
          FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START))
    }

    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 + 0.5, giving 5; at density 1.33 it
     * is about 3.99 + 0.5, giving 4.
     */
    private fun dp(value: Int): Int = (value * density + 0.5f).toInt()
  }

  override fun getItemCount(): Int = channels.size

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
    val holder = ChannelViewHolder(parent)
    // Listeners are set once per holder and read bindingAdapterPosition at event time, so a
    // recycled holder reports its current row.
    holder.itemView.setOnClickListener {
      holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onChannelSelect?.invoke(it) }
    }
    holder.itemView.setOnLongClickListener {
      holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onChannelLongPress?.invoke(it) }
      // Returning true consumes the long press, so no click follows it.
      true
    }
    return holder
  }

  /**
   * Holders are reused, so every view state is set again here from the adapter's fields.
   */
  override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
    val channel = channels[position]
    holder.channelSection.setBackgroundColor(channelSectionBg)
    holder.logo.setBackgroundColor(epgLogoBg)
    loadLogo(holder.logo, channel.streamIcon)
    holder.name.text = channel.name
    holder.name.setTextColor(epgTitleColor)
    holder.playIndicator.setVisible(channel.streamId == activeStreamId)
    holder.playIndicator.imageTintList = ColorStateList.valueOf(playIndicatorColor)
    holder.archiveIndicator.setVisible(channel.hasArchive)
    holder.programSection.setVisible(showPrograms)
    // A hidden programme section skips the block binding and keeps the track it had.
    if (holder.programSection.isVisible) bindProgramBlocks(holder, position)
  }

  /** Puts the channel's blocks on the row's track, panned by the focused or the frozen offset. */
  fun bindProgramBlocks(holder: ChannelViewHolder, position: Int) {
    // A stream with no stored blocks binds an empty track and shows the no-EPG text.
    val blocks = programs[channels[position].streamId].orEmpty()
    val density = holder.itemView.resources.displayMetrics.density
    holder.trackView.setContent(
        blocks, CORNER_RADIUS_DP * density, epgNowColor, epgTimeColor, programBlockBg, programBlockCurrentBg)
    // Only the focused row takes the live pan; for example, -120 dp at density 2.0 sets the track
    // to -240 px.
    val offsetDp = if (position == focusedPosition) focusedPanOffsetDp else frozenTranslateXDp
    holder.trackView.setOffsetImmediate((offsetDp * density).toFloat())
    holder.noEpg.text = noEpgInformationText
    holder.noEpg.setTextColor(epgNowColor)
    holder.noEpg.setVisible(blocks.isEmpty())
  }

  fun setChannels(channels: List<ChannelItem>) {
    this.channels.clear()
    this.channels.addAll(channels)
    notifyDataSetChanged()
  }

  fun appendChannels(channels: List<ChannelItem>) {
    // Taken before adding: with 40 rows and 10 new ones, this notifies an insert of 10 at position
    // 40.
    val start = this.channels.size
    this.channels.addAll(channels)
    notifyItemRangeInserted(start, channels.size)
  }

  /** Stores the channel's blocks; returns its position, or null when no row shows that stream. */
  fun setProgramBlocks(streamId: String, blocks: List<ProgramBlock>): Int? {
    // Stored even when no row has this stream yet, so a channel that is set or appended later
    // shows its blocks on bind.
    programs[streamId] = blocks
    return channels.indexOfFirst { it.streamId == streamId }.takeIf { it >= 0 }
  }

  /** Returns the position focused before, -1 for none. */
  fun setFocusedPosition(position: Int): Int = focusedPosition.also { focusedPosition = position }

  /**
   * Stored only; rows show the new value when they are next bound.
   */
  fun setFocusedPanOffsetDp(offsetDp: Double) {
    focusedPanOffsetDp = offsetDp
  }

  fun setPlayIndicatorColor(color: Int) {
    playIndicatorColor = color
  }

  fun setActiveStreamId(streamId: String) {
    activeStreamId = streamId
  }

  fun setShowPrograms(show: Boolean) {
    showPrograms = show
  }

  /** Takes the theme and rebinds every row with it and with the values set before. */
  fun setTheme(
      channelSectionBg: Int,
      epgLogoBg: Int,
      epgTitleColor: Int,
      epgNowColor: Int,
      epgTimeColor: Int,
      programBlockBg: Int,
      programBlockCurrentBg: Int,
      noEpgInformationText: String,
      frozenTranslateXDp: Double
  ) {
    this.channelSectionBg = channelSectionBg
    this.epgLogoBg = epgLogoBg
    this.epgTitleColor = epgTitleColor
    this.epgNowColor = epgNowColor
    this.epgTimeColor = epgTimeColor
    this.programBlockBg = programBlockBg
    this.programBlockCurrentBg = programBlockCurrentBg
    this.noEpgInformationText = noEpgInformationText
    this.frozenTranslateXDp = frozenTranslateXDp
    // Every row rebinds, so values from the plain setters show now too.
    notifyDataSetChanged()
  }

  private fun loadLogo(logo: ImageView, uri: String) {
    // Clearing cancels any Glide load still pending for this reused view before its image is
    // dropped, so an earlier channel's logo cannot appear late.
    if (uri.isEmpty()) {
      Glide.with(logo).clear(logo)
      logo.setImageDrawable(null)
      return
    }
    // A new request into the same view replaces the one before it.
    Glide.with(logo).load(uri).apply(
        RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).priority(Priority.LOW),
    ).into(logo)
  }
}
