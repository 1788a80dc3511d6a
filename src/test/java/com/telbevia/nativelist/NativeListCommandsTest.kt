/*
 * Robolectric tests of the commands of NativeListView: replacing, appending and patching items,
 * selecting and focusing rows, and the events those actions send to JS. Every command goes through
 * the manager and is followed by host.idle(), so each assertion sees the list after layout. Items
 * are JSON text built with items(), and each row's label is read from the single text it shows.
 */
package com.telbevia.nativelist

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.telbevia.ViewHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeListCommandsTest {
  private val host = ViewHost()
  private val manager = NativeListManager()
  private val events get() = host.reactContext.viewEvents

  /**
   * Turns each label into {"label": ...} and joins them into one JSON array string.
   */
  private fun options(vararg labels: String) = items(*labels.map { """{"label":"$it"}""" }.toTypedArray())

  /**
   * Sends the command with its arguments through the manager, then runs pending work so the rows
   * reflect it.
   */
  private fun NativeListView.command(name: String, vararg args: Any?) {
    manager.receiveCommand(this, name, JavaOnlyArray.of(*args))
    host.idle()
  }

  /**
   * Fails unless the row shows exactly one text, which holds for the select-option rows used here.
   */
  private fun NativeListView.label(position: Int) = row(position).texts().keys.single()

  /**
   * Indexes of the recorded events with that name, in the order they were sent.
   */
  private fun eventsNamed(name: String) = events.filter { it.first == name }.map { it.second!!.getInt("index") }

  @Test
  fun commandsChangeTheItemsAndSelection() {
    val list = createList(host, manager, "selectOption", "{}", options("a", "b"))

    list.command("setItems", options("x", "y", "z"))
    assertEquals(listOf("x", "y", "z"), (0..2).map { list.label(it) })
    list.command("appendItems", options("w"))
    assertEquals(listOf(4, "w"), listOf(list.adapter!!.itemCount, list.label(3)))
    // Index 1 is replaced in place; index 9 lies past the 4 items and the test expects it to
    // change nothing.
    list.command("updateItems", """[{"index":1,"item":{"label":"changed"}},{"index":9,"item":{"label":"lost"}}]""")
    assertEquals(listOf("x", "changed", "z", "w"), (0..3).map { list.label(it) })

    list.command("selectIndex", 2, false)
    // With 4 items, index 7 is out of range, so the selection stays at 2 and the list doesn't take
    // focus even though the second argument is true.
    list.command("selectIndex", 7, true)
    assertEquals(2, list.selectedPosition)
    assertEquals(false, list.hasFocus())
    list.command("requestFocusAtIndex", 3)
    // -1 is rejected, which leaves focus on row 3.
    list.command("requestFocusAtIndex", -1)
    assertEquals(3, list.selectedPosition)
    assertTrue((list.row(3) as SelectOptionRowView).row.isFocused)
    // Only the focus request reports topItemFocus; the selectIndex calls made before it sent none.
    assertEquals(listOf(3), eventsNamed("topItemFocus"))
  }

  @Test
  fun newItemsOrThemeKeepTheFocusedRow() {
    val list = createList(host, manager, "selectOption", "{}", options("a", "b", "c", "d", "e"))
    // Focuses row 2 before the items and the theme are replaced.
    list.command("requestFocusAtIndex", 2)

    list.command("setItems", options("v", "w", "x", "y", "z"))
    manager.updateProperties(list, ReactStylesDiffMap(JavaOnlyMap.of("rowTheme", """{"textColor":$RED}""")))
    host.idle()
    assertEquals(listOf(2, true), listOf(list.selectedPosition, (list.row(2) as SelectOptionRowView).row.isFocused))
    // The row is focused again in its new view, so JS may hear of row 2 again, but of no other.
    assertEquals(setOf(2), eventsNamed("topItemFocus").toSet())
  }

  @Test
  fun rowsReportSelectLongPressAndTheEndOncePerCount() {
    val list = createList(host, manager, "selectOption", "{}", options(*Array(8) { "o$it" }))

    (list.row(1) as SelectOptionRowView).row.performClick()
    (list.row(2) as SelectOptionRowView).row.performLongClick()
    // A click reports topItemSelect and a long press reports topItemLongPress, each with the row's
    // index.
    assertEquals(listOf(1), eventsNamed("topItemSelect"))
    assertEquals(listOf(2), eventsNamed("topItemLongPress"))

    list.command("selectIndex", 2, false)
    // Selecting row 2 of 8 is not yet near enough to the end to report it.
    assertEquals(0, events.count { it.first == "topEndReached" })
    list.command("selectIndex", 3, false)
    list.command("selectIndex", 7, false)
    // Moving on to row 7 doesn't repeat the event while the item count is still 8.
    assertEquals(1, events.count { it.first == "topEndReached" })
    list.command("appendItems", options("o8", "o9"))
    list.command("selectIndex", 5, false)
    // The count grew to 10, so reaching toward the end again sends one more event.
    assertEquals(2, events.count { it.first == "topEndReached" })
  }

  @Test
  fun initialScrollIndexSelectsAndFocusesTheInitialItem() {
    // The initial index is applied at creation, and focusInitialIndex makes that row take focus as
    // well.
    val list = createList(host, manager, "selectOption", "{}", options(*Array(8) { "o$it" }), "initialScrollIndex", 4.0, "focusInitialIndex", true)

    assertEquals(4, list.selectedPosition)
    assertTrue((list.row(4) as SelectOptionRowView).row.isFocused)
  }
}
