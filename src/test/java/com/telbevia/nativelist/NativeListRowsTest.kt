/*
 * Shared helpers and Robolectric tests that check what each row type of NativeListView draws from
 * its items and its JSON theme. Lists are made through NativeListManager with the props React
 * Native would pass, and rows are examined by walking their view trees: shown texts with their
 * span colours, shown SvgIconViews, and pixel counts from drawing views into bitmaps. The colour
 * constants are opaque ARGB values that double as theme colours and as the values pixelsOf counts.
 * The helpers are top-level so that the other list tests in this package reuse them.
 */
package com.telbevia.nativelist

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.telbevia.ViewHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Every constant has alpha FF, which pixelsOf needs because it compares pixels with their alpha
 * forced to full.
 */
const val RED = 0xFFE53935.toInt()
const val GREEN = 0xFF43A047.toInt()
const val BLUE = 0xFF1E88E5.toInt()
const val AMBER = 0xFFFFB300.toInt()
const val GREY = 0xFF757575.toInt()
const val WHITE = 0xFFFFFFFF.toInt()

/** A NativeListView made by NativeListManager in [host], with its props set as React Native sets them. */
fun createList(host: ViewHost, manager: NativeListManager, type: String, theme: String, items: String, vararg props: Any?): NativeListView =
    manager.createView(9, host.themed, ReactStylesDiffMap(JavaOnlyMap.of("rowType", type, "rowTheme", theme, "initialItems", items, *props)), null, JSResponderHandler())
        .also { host.show(it) }

/**
 * Parses each string as a JSON object and serialises them as one JSON array, so malformed test
 * JSON fails here.
 */
fun items(vararg items: String) = JSONArray(items.map { JSONObject(it) }).toString()

/**
 * Throws unless the row at position has been laid out.
 */
fun NativeListView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

/**
 * The view followed by all its descendants, depth first and in child order.
 */
fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())

/** The texts shown in a row, each with the colour it is drawn in. */
fun View.texts(): Map<String, Int> = descendants().filterIsInstance<TextView>().filter { it.isShown }.associate { view ->
  view.text.toString() to (view.text as Spanned).getSpans(0, view.text.length, ForegroundColorSpan::class.java).single().foregroundColor
}

/**
 * Icons that are hidden themselves or sit under a hidden parent are left out.
 */
fun View.shownIcons() = descendants().filterIsInstance<SvgIconView>().filter { it.isShown }

/** How many pixels [view] draws in [colour], at any coverage. */
fun View.pixelsOf(colour: Int): Int {
  val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  draw(Canvas(bitmap))
  // Fully transparent pixels (0) are skipped; every other pixel has its alpha forced to FF, so
  // antialiased edges of the colour count too.
  return IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }.count { it != 0 && it or 0xFF000000.toInt() == colour }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeListRowsTest {
  private val host = ViewHost()
  private val manager = NativeListManager()

  @Test
  fun channelRowsShowNumberEpgProgressAndFlags() {
    // Colours are given as signed ARGB ints, as the constants hold them; noEpgText is the label
    // used when a channel has no EPG.
    val theme = """{"titleColor":$WHITE,"nowColor":$GREEN,"nextColor":$GREY,"timeColor":$AMBER,"cardText":$BLUE,
      "progressBg":$GREY,"progressBarBg":$RED,"favoriteColor":$RED,"playColor":$GREEN,"noEpgText":"No programme"}"""
    val list = createList(host, manager, "channel", theme, items(
        """{"key":"1","name":"News 24","num":"7","isFavorite":true,"canFavorite":true,"isLocked":true,"isActive":true,
           "epg":{"now":{"time":"12:00","title":"Headlines"},"next":{"time":"13:00","title":"Weather"},"progress":50}}""",
        """{"key":"2","name":"Music","num":"8"}"""))

    val first = list.row(0)
    assertEquals(
        mapOf("News 24" to WHITE, "7" to BLUE, "12:00" to AMBER, "Headlines" to GREEN, "13:00" to AMBER, "Weather" to GREY),
        first.texts())
    val icons = first.shownIcons()
    // The first channel is a favourite, active and locked, so three icons are expected.
    assertEquals(3, icons.size)
    // One icon is drawn in playColor (green) and one in favoriteColor (red).
    assertTrue(icons.any { it.pixelsOf(GREEN) > 20 })
    assertTrue(icons.any { it.pixelsOf(RED) > 20 })
    // The only shown views between 1 and 10 pixels tall are taken to be the progress track and its
    // fill.
    val bars = first.descendants().filter { it.isShown && it.height in 1..10 }.map { it.width }
    assertEquals(2, bars.size)
    // Progress 50 should make the shorter bar half as wide as the longer one, within one pixel: a
    // 200-pixel track gives a fill of 99 to 101.
    assertEquals(bars.max() / 2.0, bars.min().toDouble(), 1.0)

    // With no epg, the row shows noEpgText in nowColor and hides the time and next lines.
    assertEquals(mapOf("Music" to WHITE, "8" to BLUE, "No programme" to GREEN), list.row(1).texts())
    assertEquals(0, list.row(1).shownIcons().size)
  }

  @Test
  fun epgDayChipsMarkTheActiveDay() {
    val theme = """{"textColor":$GREY,"activeTextColor":$WHITE,"activeStart":$RED,"activeEnd":$AMBER,"inactiveBg":$BLUE}"""
    val list = createList(host, manager, "epgDay", theme, items("""{"label":"Mon","isActive":true}""", """{"label":"Tue"}"""), "horizontal", true)

    val (active, inactive) = listOf(list.row(0) as EpgDayRowView, list.row(1) as EpgDayRowView)
    assertEquals(mapOf("Mon" to WHITE), active.texts())
    assertEquals(mapOf("Tue" to GREY), inactive.texts())
    // The active chip's gradient runs from activeStart to activeEnd; an inactive chip uses
    // inactiveBg at both ends, so it reads as a flat fill.
    assertEquals(listOf(RED, AMBER), (active.segment.background as GradientDrawable).colors!!.toList())
    assertEquals(listOf(BLUE, BLUE), (inactive.segment.background as GradientDrawable).colors!!.toList())
    // The list is horizontal, so the first chip ends at or before the point where the second
    // begins.
    assertTrue(active.right <= inactive.left)
    // End padding of 4 is expected on the first chip, and none on the last.
    assertEquals(listOf(4, 0), listOf(active.paddingEnd, inactive.paddingEnd))
  }

  @Test
  fun epgProgramRowsShowTheNowBadgeReplayAndDimTheFuture() {
    val theme = """{"timeColor":$GREY,"titleColor":$WHITE,"nowBg":$BLUE,"focusedBg":$RED,"badgeBg":$AMBER,"badgeTextColor":$RED,"iconColor":$GREEN}"""
    val list = createList(host, manager, "epgProgram", theme, items(
        """{"time":"12:00","title":"News","isNow":true,"nowLabel":"NOW","showReplay":true}""",
        """{"time":"13:00","title":"Film","isFuture":true}"""))

    val (now, future) = listOf(list.row(0) as EpgProgramRowView, list.row(1) as EpgProgramRowView)
    // The now badge shows nowLabel in badgeTextColor.
    assertEquals(mapOf("12:00" to GREY, "News" to WHITE, "NOW" to RED), now.texts())
    assertEquals(BLUE, (now.row.background as GradientDrawable).color!!.defaultColor)
    // The single shown icon, the replay icon, is drawn in iconColor.
    assertTrue(now.shownIcons().single().pixelsOf(GREEN) > 10)
    assertEquals(mapOf("13:00" to GREY, "Film" to WHITE), future.texts())
    // A future programme is dimmed to 0.55 alpha and, without showReplay, has no icon.
    assertEquals(listOf(0.55f, 0), listOf(future.row.alpha, future.shownIcons().size))

    future.row.requestFocus()
    // Focus lifts the dimming to full alpha and swaps the background to focusedBg.
    assertEquals(listOf(1f, RED), listOf(future.row.alpha, (future.row.background as GradientDrawable).color!!.defaultColor))
  }

  @Test
  fun aShownProgrammeRowSwitchedToTheTwelveHourClockWidensItsTime() {
    val list = createList(host, manager, "epgProgram", "{}", items("""{"time":"18:00","title":"Heute"}"""))
    // The row is first bound with a 24-hour time, then rebound in place with is12h set.
    manager.receiveCommand(list, "setItems", JavaOnlyArray.of(items("""{"time":"6:00 PM","title":"Heute","is12h":true}""")))
    host.idle()
    val time = list.row(0).descendants().filterIsInstance<TextView>().single { it.text.toString() == "6:00 PM" }
    // The time view must widen to 64 dp, rounded to whole pixels: at density 2 that is 128 + 0.5 =
    // 128.5, which truncates to 128.
    assertEquals((64 * list.resources.displayMetrics.density + 0.5f).toInt(), time.width)
  }

  @Test
  fun selectOptionRowsCheckTheSelectedAndDimTheDisabled() {
    val theme = """{"textColor":$WHITE,"selectedTextColor":$GREEN,"disabledTextColor":$GREY,"selectedBg":$BLUE,"focusedBg":$RED}"""
    val list = createList(host, manager, "selectOption", theme, items(
        """{"label":"Auto","isSelected":true}""", """{"label":"720p","isDisabled":true,"isLocked":true}""", """{"label":"1080p"}"""))

    val rows = (0..2).map { list.row(it) as SelectOptionRowView }
    // The selected row adds a check mark, and both texts use selectedTextColor.
    assertEquals(mapOf("Auto" to GREEN, "\u2713" to GREEN), rows[0].texts())
    // More than 100 pixels of selectedBg show that the selected row's background is painted.
    assertTrue(rows[0].row.pixelsOf(BLUE) > 100)
    assertEquals(mapOf("720p" to GREY), rows[1].texts())
    // The disabled row is dimmed to 0.4 alpha, and isLocked shows one icon.
    assertEquals(listOf(0.4f, 1), listOf(rows[1].row.alpha, rows[1].shownIcons().size))
    assertEquals(mapOf("1080p" to WHITE), rows[2].texts())
    assertEquals(listOf(1f, 0), listOf(rows[2].row.alpha, rows[2].shownIcons().size))
  }

  @Test
  fun mediaCardsFillTheGridWithRatingLockAndName() {
    // starPath is an SVG path (a square here) that the rating stars are drawn with.
    val theme = """{"textColor":$WHITE,"altNameColor":$AMBER,"starColor":$RED,"starEmptyColor":$GREY,"overlay":$BLUE,"starPath":"M2 2h20v20H2z"}"""
    val list = createList(host, manager, "mediaCard", theme, items(
        """{"key":"a","name":"Film A","rating":{"filledStars":3,"text":"7.5"}}""", """{"key":"b","name":"Film B","isLocked":true}""",
        """{"key":"c","name":"Film C"}""", """{"key":"d","name":"Film D"}"""), "spanCount", 3.0)

    val cards = (0..3).map { (list.row(it) as MediaCardRowView).card }
    // Positions are taken in window coordinates, so cards can be compared across rows of the grid.
    val positions = cards.map { IntArray(2).also(it::getLocationInWindow).toList() }
    assertEquals(positions[0][1], positions[2][1])
    assertTrue(positions[0][0] < positions[1][0] && positions[1][0] < positions[2][0])
    assertTrue(positions[3][1] > positions[0][1])
    // With spanCount 3, cards 0 to 2 share a row from left to right, and card 3 wraps to a new row
    // under card 0.
    assertEquals(positions[0][0], positions[3][0])

    assertEquals(mapOf("Film A" to AMBER, "7.5" to WHITE), cards[0].texts())
    val stars = cards[0].shownIcons()
    // filledStars 3 yields three stars in starColor and two in starEmptyColor, five in all.
    assertEquals(listOf(3, 2), listOf(stars.count { it.pixelsOf(RED) > 100 }, stars.count { it.pixelsOf(GREY) > 100 }))
    // The locked card shows exactly one icon, drawn in white.
    assertTrue(cards[1].shownIcons().single().pixelsOf(WHITE) > 10)
    assertEquals(0, cards[2].shownIcons().size)
  }
}
