/*
 * Unit tests of YogaPixelGrid, which maps layout values onto whole device pixels at a scale of 2
 * pixels per unit. They cover rounding a single value with its force flags, and placing boxes so
 * that neighbours share their edges and text boxes round outward. Nested boxes are checked to
 * round from absolute positions rather than from their parent's already rounded edges.
 */
package com.telbevia.nativelist

import org.junit.Assert.assertEquals
import org.junit.Test

class YogaPixelGridTest {
  private val grid = YogaPixelGrid(2.0)

  @Test
  fun roundsToTheNearestPixelWithTiesUpUnlessForced() {
    // Each value is scaled by 2 first: 1.25 gives 2.5, which rounds up to 3; -0.75 gives -1.5,
    // which rounds up to -1; 0.99999 gives 1.99998, which rounds to 2.
    assertEquals(listOf(3.0, 2.0, 4.0, -2.0, -1.0, 2.0), listOf(1.25, 1.2, 1.8, -1.2, -0.75, 0.99999).map { grid.roundToPixels(it) })
    assertEquals(3.0, grid.roundToPixels(1.1, forceCeil = true), 0.0)
    // 1.1 scales to 2.2; when both flags are set, forceCeil wins and gives 3.
    assertEquals(3.0, grid.roundToPixels(1.1, forceCeil = true, forceFloor = true), 0.0)
    assertEquals(3.0, grid.roundToPixels(1.9, forceFloor = true), 0.0)
    // 1.0 scales to exactly 2.0, and forceCeil leaves whole values as they are.
    assertEquals(2.0, grid.roundToPixels(1.0, forceCeil = true), 0.0)
  }

  @Test
  fun adjacentBoxesShareTheirEdgesAndTextSizesRoundUp() {
    val root = Placed(0.0, 0.0, 0, 0, 0, 0)
    val boxes = listOf(0.25f, 1.5f, 2.75f).map { grid.place(root, it, 0f, 1.25f, 1f) }
    // Lefts 0.5, 3.0 and 5.5 px round to 1, 3 and 6; each right is the next box's left, and width
    // is right minus left, giving 2 and 3.
    assertEquals(listOf(1, 3, 6), boxes.map { it.left })
    assertEquals(listOf(3, 6), boxes.dropLast(1).map { it.right })
    assertEquals(listOf(2, 3), boxes.dropLast(1).map { it.width })

    val text = grid.place(root, 0.3f, 0.3f, 1.1f, 1f, isText = true)
    // For text the left and top are floored (0.6 to 0), the fractional right edge 2.8 is ceiled to
    // 3, and the bottom 2.6 is floored to 2 because the height is whole, giving width 3 and height
    // 2.
    assertEquals(listOf(0, 0, 3, 2), listOf(text.left, text.top, text.width, text.height))
  }

  @Test
  fun nestedBoxesTakeTheirEdgesFromTheAbsolutePosition() {
    val parent = grid.place(Placed(0.0, 0.0, 0, 0, 0, 0), 0.25f, 0.25f, 4f, 4f)
    val child = grid.place(parent, 0.25f, 0.25f, 1.25f, 1.25f)
    // The child's absolute left of 0.5 units is 1.0 px, so left is 1; its absolute right of 1.75
    // units is 3.5 px, which rounds up to 4; top and bottom work the same way.
    assertEquals(listOf(1, 4, 1, 4), listOf(child.left, child.right, child.top, child.bottom))
  }
}
