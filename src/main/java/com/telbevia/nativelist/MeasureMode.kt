/*
 * Names the three kinds of constraint a layout size can have.
 */
package com.telbevia.nativelist

enum class MeasureMode {
    UNDEFINED,
    EXACTLY,
    AT_MOST
}
