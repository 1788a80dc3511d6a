/*
 * A React Native event that carries one index and is sent under a name chosen by the caller, for
 * one surface and view.
 */
package com.telbevia.nativelist

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class IndexEvent(
    surfaceId: Int,
    viewId: Int,
    private val name: String,
    private val index: Int
) : Event<IndexEvent>(surfaceId, viewId) {
    override fun getEventName(): String = name
    /**
     * The payload is a map with a single "index" entry.
     */
    override fun getEventData(): WritableMap {
        return Arguments.createMap().apply { putInt("index", index) }
    }
}
