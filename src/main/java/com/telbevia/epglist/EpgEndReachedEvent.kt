/*
 * React Native event named topEndReached with an empty payload; the event name alone carries the
 * meaning.
 */
package com.telbevia.epglist

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class EpgEndReachedEvent(surfaceId: Int, viewId: Int) :
  Event<EpgEndReachedEvent>(surfaceId, viewId) {
  override fun getEventName(): String = "topEndReached"
  override fun getEventData(): WritableMap = Arguments.createMap()
}
