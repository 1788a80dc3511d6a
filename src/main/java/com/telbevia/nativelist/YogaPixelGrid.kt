package com.telbevia.nativelist

import kotlin.math.abs
import kotlin.math.round

/**
 * A fraction within this distance of a whole pixel counts as whole, which absorbs floating-point
 * error.
 */
private const val EPSILON = 1e-4

/**
 * Snaps positions and sizes given in dp onto the pixel grid at [scale].
 */
class YogaPixelGrid(private val scale: Double) {

  /**
   * Converts [points] to pixels and rounds to the nearest whole pixel, ties
   * up. [forceCeil] rounds any fraction up, [forceFloor] rounds it down.
   */
  fun roundToPixels(points: Double, forceCeil: Boolean = false, forceFloor: Boolean = false): Double {
    var fraction = (points * scale) % 1.0
    // Kotlin's % keeps the sign, so -1.3 % 1 is -0.3. Shifting it to 0.7 makes whole the floor,
    // -2.
    if (fraction < 0.0) fraction += 1.0
    val whole = points * scale - fraction

    if (abs(fraction) < EPSILON) return whole
    // forceCeil is tested before forceFloor, so it wins when both are set.
    if (abs(fraction - 1.0) < EPSILON || forceCeil) return whole + 1.0
    if (forceFloor) return whole
    // At scale 2, 1.25 dp is 2.5 px, a tie, and rounds up to 3 px.
    return whole + if (fraction > 0.5 || abs(fraction - 0.5) < EPSILON) 1.0 else 0.0
  }

  /**
   * Places a [width]×[height] box at [relX], [relY] (dp, relative to [parent])
   * and snaps its position and size to the pixel grid.
   */
  fun place(parent: Placed, relX: Float, relY: Float, width: Float, height: Float, isText: Boolean = false): Placed {
    // Absolute positions stay unrounded, and an edge is the rounded absolute position less the
    // parent's, so nested boxes round from true positions and rounding error does not accumulate.
    val absX = parent.absX + relX
    val absY = parent.absY + relY
    return Placed(
      absX = absX,
      absY = absY,
      left = parent.left + (roundToPixels(absX, forceCeil = false, forceFloor = isText) - roundToPixels(parent.absX)).toInt(),
      top = parent.top + (roundToPixels(absY, forceCeil = false, forceFloor = isText) - roundToPixels(parent.absY)).toInt(),
      width = roundedSize(absX, width, isText),
      height = roundedSize(absY, height, isText),
    )
  }

  /**
   * The size is the rounded end minus the rounded start, so adjacent boxes share edges. At scale
   * 2, start 0.25 dp and size 1.25 dp give 3 − 1 = 2 px.
   */
  private fun roundedSize(absStart: Double, size: Float, isText: Boolean): Int {
    val raw = size.toDouble()
    // Text sizes round up unless they already fall on whole pixels.
    val fraction = abs(round(raw * scale) - raw * scale)
    val end = roundToPixels(absStart + raw, forceCeil = isText && fraction >= EPSILON, forceFloor = isText && fraction < EPSILON)
    return (end - roundToPixels(absStart, forceCeil = false, forceFloor = isText)).toInt()
  }
}
