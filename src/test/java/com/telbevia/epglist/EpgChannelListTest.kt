/*
 * Robolectric tests that drive the EPG channel list only through its view manager, the way React
 * Native does: props at creation or in later batches, and commands sent through receiveCommand.
 * Commands are followed by host.idle() so that queued layout and focus work runs before rows are
 * read. Rows are read back through their view holders, and the events the list sends to JS are
 * read from the host's recorded viewEvents, whose order the tests check.
 */
package com.telbevia.epglist

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.telbevia.ViewHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EpgChannelListTest {
  private val host = ViewHost()
  private val manager = EpgChannelListManager()

  /**
   * Channel map with an empty icon; archive defaults to false.
   */
  private fun channel(id: String, name: String, archive: Boolean = false) =
      JavaOnlyMap.of("streamId", id, "name", name, "streamIcon", "", "hasArchive", archive)

  /**
   * Builds count channels numbered from `from`, with ids "s<n>" and names "Channel <n>", so
   * channels(2, from = 8) gives s8 and s9.
   */
  private fun channels(count: Int, from: Int = 0) =
      JavaOnlyArray.from((from until from + count).map { channel("s$it", "Channel $it") })

  /**
   * Creates the view through the manager with the given key/value props and attaches it to the
   * host, so its rows are laid out before the test reads them.
   */
  private fun create(vararg props: Any): EpgChannelListView =
      manager.createView(7, host.themed, ReactStylesDiffMap(JavaOnlyMap.of(*props)), null, JSResponderHandler())
          .also { host.show(it) }

  /**
   * Throws if the row at position has no bound view holder, so it only works for rows that are
   * laid out.
   */
  private fun EpgChannelListView.row(position: Int) =
      findViewHolderForAdapterPosition(position) as EpgChannelRowAdapter.ChannelViewHolder

  @Test
  fun showsChannelsWithProgrammesAndReportsSelection() {
    val list = create(
        "channels", channels(8), "activeStreamId", "s1", "noEpgInformationText", "No EPG",
        "programBlockBg", "#0000ff", "programBlockCurrentBg", "#00ff00")
    assertEquals("Channel 0", list.row(0).name.text.toString())
    assertEquals("Channel 2", list.row(2).name.text.toString())
    // Only the row whose streamId equals activeStreamId "s1" shows its play indicator.
    assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), (0..2).map { list.row(it).playIndicator.visibility })

    val block = JavaOnlyMap.of("title", "News", "timeLabel", "12:00", "left", 0.0, "width", 200.0, "isCurrent", true, "isPast", false)
    // Programme blocks go to the row whose streamId matches the first argument, here row 1.
    manager.receiveCommand(list, "updateChannelPrograms", JavaOnlyArray.of("s1", JavaOnlyArray.of(block)))
    host.idle()
    val track = list.row(1).trackView
    val bitmap = Bitmap.createBitmap(track.width, track.height, Bitmap.Config.ARGB_8888)
    track.draw(Canvas(bitmap))
    // The block spans 0 to 200 and isCurrent is true, so the pixel at x 100 is painted with
    // programBlockCurrentBg (#00ff00), not programBlockBg.
    assertEquals(Color.GREEN, bitmap.getPixel(100, 2))
    assertEquals(View.GONE, list.row(1).noEpg.visibility)
    // Row 0 got no programmes, so it keeps showing noEpgInformationText.
    assertEquals(View.VISIBLE, list.row(0).noEpg.visibility)
    assertEquals("No EPG", list.row(0).noEpg.text.toString())

    manager.receiveCommand(list, "requestFocusAtIndex", JavaOnlyArray.of(4))
    manager.receiveCommand(list, "requestFocusAtIndex", JavaOnlyArray.of(5))
    host.idle()
    assertEquals(5, list.selectedPosition)
    // The test expects two focus changes with one end-reached event between them, and no second
    // end-reached event while the channel count stays at 8.
    assertEquals(listOf("topFocusChange", "topEndReached", "topFocusChange"), host.reactContext.viewEventNames())

    manager.receiveCommand(list, "appendChannels", JavaOnlyArray.of(channels(2, from = 8)))
    manager.receiveCommand(list, "requestFocusAtIndex", JavaOnlyArray.of(9))
    host.idle()
    assertEquals(listOf(9, true), listOf(list.selectedPosition, list.row(9).itemView.hasFocus()))
    // After two more channels arrive and row 9 gets focus, a second end-reached event is expected
    // because the count changed.
    assertEquals(2, host.reactContext.viewEventNames().count { it == "topEndReached" })

    host.reactContext.viewEvents.clear()
    list.row(8).itemView.performClick()
    list.row(9).itemView.performLongClick()
    assertEquals(listOf("topChannelSelect", "topChannelLongPress"), host.reactContext.viewEventNames())
    // Each event payload carries the adapter index of the row that was clicked or long-pressed.
    assertEquals(listOf(8, 9), host.reactContext.viewEvents.map { it.second!!.getInt("index") })
  }

  @Test
  fun aPropBatchKeepsTheFocusedRow() {
    val list = create("channels", channels(5))
    manager.receiveCommand(list, "requestFocusAtIndex", JavaOnlyArray.of(3))
    host.idle()
    host.reactContext.viewEvents.clear()

    manager.updateProperties(list, ReactStylesDiffMap(JavaOnlyMap.of("activeStreamId", "s3")))
    host.idle()
    assertEquals(listOf(3, true), listOf(list.selectedPosition, list.row(3).itemView.hasFocus()))
    // Changing activeStreamId rebinds the rows but must neither move focus off row 3 nor send any
    // event to JS.
    assertEquals(emptyList<String>(), host.reactContext.viewEventNames())
  }

  @Test
  fun colourPropsTakeRgbaAndHexAndKeepTheColourOnABadValue() {
    val list = create("channels", channels(1), "epgTitleColor", "rgba(255, 0, 0, 0.5)")
    // Alpha 0.5 maps to 127, that is 0.5 × 255 = 127.5 truncated, and the RGB channels are kept.
    assertEquals(Color.argb(127, 255, 0, 0), list.row(0).name.currentTextColor)

    manager.updateProperties(list, ReactStylesDiffMap(JavaOnlyMap.of("epgTitleColor", "#00ff00")))
    host.idle()
    assertEquals(Color.GREEN, list.row(0).name.currentTextColor)

    manager.updateProperties(list, ReactStylesDiffMap(JavaOnlyMap.of("epgTitleColor", "greenish")))
    host.idle()
    // "greenish" can't be parsed, so the colour from the previous batch stays.
    assertEquals(Color.GREEN, list.row(0).name.currentTextColor)
  }

  @Test
  fun initialFocusIndexSelectsOnceRowsExist() {
    val list = create("initialFocusIndex", 3.0)
    // With no channels yet there is nothing to select, so the position is -1.
    assertEquals(-1, list.selectedPosition)

    manager.updateProperties(list, ReactStylesDiffMap(JavaOnlyMap.of("channels", channels(6))))
    // The stored initial index takes effect once the channel batch gives the list 6 rows.
    assertEquals(3, list.selectedPosition)

    manager.updateProperties(list, ReactStylesDiffMap(JavaOnlyMap.of("initialFocusIndex", 1.0)))
    // Once applied, a later initialFocusIndex no longer moves the selection.
    assertEquals(3, list.selectedPosition)
  }
}
