/*
 * Holds fractional X/Y coordinates plus a pixel width for binding.
 */
package com.telbevia.nativelist

data class PixelOrigin(val fractionX: Double, val fractionY: Double, val widthPx: Double)
