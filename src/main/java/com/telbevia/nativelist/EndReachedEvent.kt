/*
 * Carries a React Native event named topEndReached, addressed to one view on one surface, whose
 * data is always an empty map.
 */
package com.telbevia.nativelist

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/** The `topEndReached` event, sent without a payload. */
internal class EndReachedEvent(surfaceId: Int, viewId: Int) : Event<EndReachedEvent>(surfaceId, viewId) {
  override fun getEventName(): String = "topEndReached"

  override fun getEventData(): WritableMap = Arguments.createMap()
}
