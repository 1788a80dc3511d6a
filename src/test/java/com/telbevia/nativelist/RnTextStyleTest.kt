/*
 * Robolectric test of how RnTextStyle measures text for a layout pass under each MeasureMode. The
 * style is fixed at 15 with a two-line cap, and measure returns a width and height pair for a
 * string, an available width and a mode.
 */
package com.telbevia.nativelist

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RnTextStyleTest {
  private val style = RnTextStyle(RuntimeEnvironment.getApplication(), 15f, maxLines = 2)
  private val long = "A title long enough to need more than two lines at this width, and then some more words"

  @Test
  fun measureModesBoundTheWidthAndLinesCapTheHeight() {
    // UNDEFINED ignores the given width and returns the text's own width and the height of one
    // line.
    val (ownWidth, lineHeight) = style.measure("Short", 0f, MeasureMode.UNDEFINED)
    assertTrue(ownWidth > 0f && ownWidth < 100f)
    // AT_MOST with room to spare keeps the text's own width instead of growing to the bound.
    assertEquals(ownWidth, style.measure("Short", 200.7f, MeasureMode.AT_MOST).first)
    // EXACTLY returns the given width unchanged, fraction included, with one line of height.
    assertEquals(200.7f to lineHeight, style.measure("Short", 200.7f, MeasureMode.EXACTLY))

    val (wrappedWidth, wrappedHeight) = style.measure(long, 150.9f, MeasureMode.AT_MOST)
    assertTrue(wrappedWidth <= 150f)
    // The long text would need more than two lines, but maxLines = 2 caps the height at about two
    // lines.
    assertTrue(wrappedHeight > lineHeight * 1.5f && wrappedHeight < lineHeight * 2.5f)
    // With no width bound the text stays on one line, wider than 300.
    assertTrue(style.measure(long, 0f, MeasureMode.UNDEFINED).first > 300f)
  }
}
