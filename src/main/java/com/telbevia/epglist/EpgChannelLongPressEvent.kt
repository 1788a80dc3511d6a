/*
 * React Native event named topChannelLongPress that sends the long-pressed row index as the
 * "index" field.
 */
package com.telbevia.epglist

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class EpgChannelLongPressEvent(surfaceId: Int, viewId: Int, private val index: Int) :
  Event<EpgChannelLongPressEvent>(surfaceId, viewId) {
  override fun getEventName(): String = "topChannelLongPress"
  override fun getEventData(): WritableMap = Arguments.createMap().apply { putInt("index", index) }
}
