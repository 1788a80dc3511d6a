/*
 * Holds absolute coordinates and an integer rectangle with derived edges.
 */
package com.telbevia.nativelist

data class Placed(val absX: Double, val absY: Double, val left: Int, val top: Int, val width: Int, val height: Int) {
    val right: Int get() = left + width
    val bottom: Int get() = top + height
}
