/*
 * Exposes a native EPG channel list view to React Native and translates between the JavaScript
 * side and the view. Props reach the setters through the codegen delegate; the setters parse
 * colours and channel arrays and assign the results to the view. After each prop batch, the theme
 * and the initial selection are committed. Commands arrive as string ids with argument arrays and
 * are routed to view methods. The view's focus, end-reached, select and long-press callbacks are
 * turned into direct events that reach the JavaScript handlers named in the exported constants.
 */
package com.telbevia.epglist

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.EpgChannelListViewManagerDelegate
import com.facebook.react.viewmanagers.EpgChannelListViewManagerInterface

/**
 * The command ids are compared by exact string in receiveCommand, so they must match the names
 * sent from JavaScript; an unmatched id is silently ignored.
 */
private const val COMMAND_REQUEST_FOCUS_AT_INDEX = "requestFocusAtIndex"

private const val COMMAND_UPDATE_CHANNEL_PROGRAMS = "updateChannelPrograms"

private const val COMMAND_APPEND_CHANNELS = "appendChannels"

private const val COMMAND_PAN_FOCUSED_ROW = "panFocusedRow"

class EpgChannelListManager : SimpleViewManager<EpgChannelListView>(),
    EpgChannelListViewManagerInterface<EpgChannelListView> {

    /**
     * Built once per manager; it forwards each incoming prop to the matching setter on this class.
     */
    private val delegate = EpgChannelListViewManagerDelegate(this)

    override fun getName(): String = "EpgChannelListView"

    // Props reach the setters below through the codegen delegate, as under the new architecture.
    override fun getDelegate(): ViewManagerDelegate<EpgChannelListView> = delegate

    /**
     * Every new view gets four callbacks that each look up the event dispatcher when they fire and
     * post one event tagged with the view's current id and surface; if no dispatcher is found, the
     * event is dropped.
     */
    override fun createViewInstance(reactContext: ThemedReactContext): EpgChannelListView {
        val view = EpgChannelListView(reactContext)
        view.onFocusChange = { index ->
            val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, view.id)
            dispatcher?.dispatchEvent(
                EpgFocusChangeEvent(UIManagerHelper.getSurfaceId(reactContext), view.id, index)
            )
        }
        view.onEndReached = {
            val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, view.id)
            dispatcher?.dispatchEvent(
                EpgEndReachedEvent(UIManagerHelper.getSurfaceId(reactContext), view.id)
            )
        }
        view.onChannelSelect = { index ->
            val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, view.id)
            dispatcher?.dispatchEvent(
                EpgChannelSelectEvent(UIManagerHelper.getSurfaceId(reactContext), view.id, index)
            )
        }
        view.onChannelLongPress = { index ->
            val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, view.id)
            dispatcher?.dispatchEvent(
                EpgChannelLongPressEvent(UIManagerHelper.getSurfaceId(reactContext), view.id, index)
            )
        }
        return view
    }

    /**
     * A null array becomes an empty list, so clearing the prop empties the view's channels rather
     * than keeping the old ones.
     */
    @ReactProp(name = "channels")
    override fun setChannels(view: EpgChannelListView, channels: ReadableArray?) {
        view.setChannels(parseChannels(channels))
    }

    @ReactProp(name = "frozenTranslateX", defaultDouble = 0.0)
    override fun setFrozenTranslateX(view: EpgChannelListView, dp: Double) {
        view.frozenTranslateXDp = dp
    }

    /**
     * This setter and the other colour setters pass the view's current value as the fallback, so a
     * null, empty or unparsable string leaves that colour unchanged.
     */
    @ReactProp(name = "focusedRowBorderColor")
    override fun setFocusedRowBorderColor(view: EpgChannelListView, value: String?) {
        view.focusedRowBorderColor = parseColor(value, view.focusedRowBorderColor)
    }

    @ReactProp(name = "channelSectionBg")
    override fun setChannelSectionBg(view: EpgChannelListView, value: String?) {
        view.channelSectionBg = parseColor(value, view.channelSectionBg)
    }

    @ReactProp(name = "epgLogoBg")
    override fun setEpgLogoBg(view: EpgChannelListView, value: String?) {
        view.epgLogoBg = parseColor(value, view.epgLogoBg)
    }

    @ReactProp(name = "epgTitleColor")
    override fun setEpgTitleColor(view: EpgChannelListView, value: String?) {
        view.epgTitleColor = parseColor(value, view.epgTitleColor)
    }

    @ReactProp(name = "epgNowColor")
    override fun setEpgNowColor(view: EpgChannelListView, value: String?) {
        view.epgNowColor = parseColor(value, view.epgNowColor)
    }

    @ReactProp(name = "epgTimeColor")
    override fun setEpgTimeColor(view: EpgChannelListView, value: String?) {
        view.epgTimeColor = parseColor(value, view.epgTimeColor)
    }

    @ReactProp(name = "programBlockBg")
    override fun setProgramBlockBg(view: EpgChannelListView, value: String?) {
        view.programBlockBg = parseColor(value, view.programBlockBg)
    }

    @ReactProp(name = "programBlockCurrentBg")
    override fun setProgramBlockCurrentBg(view: EpgChannelListView, value: String?) {
        view.programBlockCurrentBg = parseColor(value, view.programBlockCurrentBg)
    }

    /**
     * A null text becomes an empty string instead of keeping the previous text.
     */
    @ReactProp(name = "noEpgInformationText")
    override fun setNoEpgInformationText(view: EpgChannelListView, value: String?) {
        view.noEpgInformationText = value ?: ""
    }

    @ReactProp(name = "playIndicatorColor")
    override fun setPlayIndicatorColor(view: EpgChannelListView, value: String?) {
        view.playIndicatorColor = parseColor(value, view.playIndicatorColor)
    }

    /**
     * A null id is stored as an empty string.
     */
    @ReactProp(name = "activeStreamId")
    override fun setActiveStreamId(view: EpgChannelListView, value: String?) {
        view.activeStreamId = value ?: ""
    }

    @ReactProp(name = "showPrograms", defaultBoolean = true)
    override fun setShowPrograms(view: EpgChannelListView, value: Boolean) {
        view.showPrograms = value
    }

    @ReactProp(name = "initialFocusIndex", defaultInt = 0)
    override fun setInitialFocusIndex(view: EpgChannelListView, value: Int) {
        view.initialFocusIndex = value
    }

    /**
     * Runs once after all props in a batch are applied, so commitTheme sees every colour change
     * together; the initial selection is committed after the theme.
     */
    override fun onAfterUpdateTransaction(view: EpgChannelListView) {
        super.onAfterUpdateTransaction(view)
        view.commitTheme()
        view.commitInitialSelection()
    }

    /**
     * Each key is a native event name and its registrationName is the JavaScript prop that
     * receives it; the events dispatched in createViewInstance are delivered under these names.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return MapBuilder.of(
            "topFocusChange", MapBuilder.of("registrationName", "onFocusChange"),
            "topEndReached", MapBuilder.of("registrationName", "onEndReached"),
            "topChannelSelect", MapBuilder.of("registrationName", "onChannelSelect"),
            "topChannelLongPress", MapBuilder.of("registrationName", "onChannelLongPress")
        )
    }

    override fun receiveCommand(view: EpgChannelListView, commandId: String, args: ReadableArray?) {
        when (commandId) {
            // The focus index is read from the first argument; with no args the command does
            // nothing.
            COMMAND_REQUEST_FOCUS_AT_INDEX -> args?.let { view.requestFocusAtIndex(it.getInt(0)) }
            COMMAND_UPDATE_CHANNEL_PROGRAMS -> {
                // The first argument is the stream id and the second is the block array; without a
                // stream id, no blocks are parsed or applied.
                args?.getString(0)?.let { streamId ->
                    val blocks = parseProgramBlocks(args.getArray(1))
                    view.setProgramBlocks(streamId, blocks)
                }
            }
            // Null args or a missing array produce an empty list, which is still passed to
            // appendChannels.
            COMMAND_APPEND_CHANNELS -> view.appendChannels(parseChannels(args?.getArray(0)))
            // The first argument is read as a double and passed to panFocusedRowTo.
            COMMAND_PAN_FOCUSED_ROW -> args?.let { view.panFocusedRowTo(it.getDouble(0)) }
        }
    }

    /**
     * Matches rgb() or rgba() with three integer channels and an optional decimal alpha, allowing
     * whitespace around each number.
     */
    private val rgbaRegex =
        Regex("""rgba?\(\s*(\d+)\s*,\s*(\d+)\s*,\s*(\d+)\s*(?:,\s*([\d.]+)\s*)?\)""")

    /**
     * Tries the rgb/rgba form first and otherwise hands the string to Color.parseColor; if that
     * throws, the fallback is returned.
     */
    private fun parseColor(value: String?, fallback: Int): Int {
        if (value.isNullOrEmpty()) return fallback

        // Handle rgba()/rgb() formats
        val match = rgbaRegex.matchEntire(value.trim())
        if (match != null) {
            val (r, g, b) = Triple(
                match.groupValues[1].toInt(),
                match.groupValues[2].toInt(),
                match.groupValues[3].toInt()
            )
            // When the alpha group is absent it fails to parse and alpha defaults to 1, giving
            // 255; for rgba(255, 0, 0, 0.5), 0.5 × 255 = 127.5 truncates to 127.
            val a = match.groupValues[4].toFloatOrNull() ?: 1f
            return android.graphics.Color.argb((a * 255).toInt(), r, g, b)
        }

        // Handle hex #AARRGGBB and #RRGGBB
        return runCatching { android.graphics.Color.parseColor(value) }.getOrDefault(fallback)
    }

    /**
     * One ChannelItem per array entry, in order; a missing string field becomes empty, and
     * hasArchive is read only when its key exists, otherwise false.
     */
    private fun parseChannels(channels: ReadableArray?): List<ChannelItem> {
        if (channels == null) return emptyList()
        // Capacity is preset to the array size because exactly one item is added per entry.
        val result = ArrayList<ChannelItem>(channels.size())
        for (i in 0 until channels.size()) {
            val map = channels.getMap(i)
            result.add(
                ChannelItem(
                    streamId = map?.getString("streamId") ?: "",
                    name = map?.getString("name") ?: "",
                    streamIcon = map?.getString("streamIcon") ?: "",
                    hasArchive = map?.let { it.hasKey("hasArchive") && it.getBoolean("hasArchive") } ?: false
                )
            )
        }
        return result
    }

    /**
     * One ProgramBlock per entry, in order; a null entry yields empty titles, zero left and width
     * and both flags false, while the non-null fields are read with no hasKey check.
     */
    private fun parseProgramBlocks(blocks: ReadableArray?): List<ProgramBlock> {
        if (blocks == null) return emptyList()
        val result = ArrayList<ProgramBlock>(blocks.size())
        for (i in 0 until blocks.size()) {
            val map = blocks.getMap(i)
            result.add(
                ProgramBlock(
                    title = map?.getString("title") ?: "",
                    timeLabel = map?.getString("timeLabel") ?: "",
                    left = map?.getDouble("left") ?: 0.0,
                    width = map?.getDouble("width") ?: 0.0,
                    isCurrent = map?.getBoolean("isCurrent") ?: false,
                    isPast = map?.getBoolean("isPast") ?: false
                )
            )
        }
        return result
    }
}
