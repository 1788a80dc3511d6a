/*
 * React Native event named topFocusChange that sends the focused row index as the "index" field.
 */
package com.telbevia.epglist

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class EpgFocusChangeEvent(surfaceId: Int, viewId: Int, private val index: Int) :
  Event<EpgFocusChangeEvent>(surfaceId, viewId) {
  override fun getEventName(): String = "topFocusChange"
  override fun getEventData(): WritableMap = Arguments.createMap().apply { putInt("index", index) }
}
