/*
 * React Native event named topChannelSelect that sends the selected row index as the "index" field
 * of its payload.
 */
package com.telbevia.epglist

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class EpgChannelSelectEvent(surfaceId: Int, viewId: Int, private val index: Int) :
  Event<EpgChannelSelectEvent>(surfaceId, viewId) {
  override fun getEventName(): String = "topChannelSelect"
  override fun getEventData(): WritableMap = Arguments.createMap().apply { putInt("index", index) }
}
