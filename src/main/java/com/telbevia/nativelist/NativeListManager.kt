/*
 * Connects a native list view to React Native. Props arrive through the codegen delegate, and each
 * setter stores its value on the view. After every update batch, commitProps is called on the
 * view. The view reports focus, selection, long press and end of list through callbacks, which
 * createViewInstance turns into React events. Calls from JavaScript arrive in receiveCommand as
 * string command ids and are passed on to the matching view method.
 */
package com.telbevia.nativelist

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.Event
import com.facebook.react.viewmanagers.NativeListViewManagerDelegate
import com.facebook.react.viewmanagers.NativeListViewManagerInterface

private const val COMMAND_SET_ITEMS = "setItems"

private const val COMMAND_APPEND_ITEMS = "appendItems"

private const val COMMAND_UPDATE_ITEMS = "updateItems"

private const val COMMAND_REQUEST_FOCUS_AT_INDEX = "requestFocusAtIndex"

private const val COMMAND_SELECT_INDEX = "selectIndex"

class NativeListManager : SimpleViewManager<NativeListView>(),
  NativeListViewManagerInterface<NativeListView> {

  private val delegate = NativeListViewManagerDelegate(this)

  override fun getName(): String = "NativeListView"

  // Props reach the setters below through the codegen delegate, as under the new architecture.
  override fun getDelegate(): ViewManagerDelegate<NativeListView> = delegate

  override fun createViewInstance(reactContext: ThemedReactContext): NativeListView {
    val view = NativeListView(reactContext)

    // Each lambda reads view.id only when it fires, so the event carries the tag React gives the
    // view after creation. The event name strings must match the keys exported in
    // getExportedCustomDirectEventTypeConstants.
    view.onItemFocus = { index ->
      dispatch(reactContext, view) { surfaceId ->
        IndexEvent(surfaceId, view.id, "topItemFocus", index)
      }
    }
    view.onItemSelect = { index ->
      dispatch(reactContext, view) { surfaceId ->
        IndexEvent(surfaceId, view.id, "topItemSelect", index)
      }
    }
    view.onItemLongPress = { index ->
      dispatch(reactContext, view) { surfaceId ->
        IndexEvent(surfaceId, view.id, "topItemLongPress", index)
      }
    }
    view.onEndReached = {
      dispatch(reactContext, view) { surfaceId ->
        EndReachedEvent(surfaceId, view.id)
      }
    }

    return view
  }

  private inline fun dispatch(
    context: ThemedReactContext,
    view: NativeListView,
    crossinline eventFactory: (Int) -> Event<*>
  ) {
    // Events are dropped when no dispatcher is registered for the view's tag.
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(context, view.id)
    // Because of the safe call, the event factory runs only when a dispatcher exists, so no event
    // object is built for a dropped event.
    dispatcher?.dispatchEvent(eventFactory(UIManagerHelper.getSurfaceId(context)))
  }

  @ReactProp(name = "rowType")
  override fun setRowType(view: NativeListView, value: String?) {
    // Setters only store the value on the view. commitProps, called after the batch, is what this
    // manager uses to apply staged values.
    view.stagedRowType = value
  }

  @ReactProp(name = "rowTheme")
  override fun setRowTheme(view: NativeListView, value: String?) {
    view.stagedTheme = value
  }

  @ReactProp(name = "initialItems")
  override fun setInitialItems(view: NativeListView, value: String?) {
    view.stagedInitialItems = value
  }

  /**
   * When the prop is absent or cleared, React passes the default of -1 here.
   */
  @ReactProp(name = "initialScrollIndex", defaultInt = -1)
  override fun setInitialScrollIndex(view: NativeListView, value: Int) {
    view.stagedInitialScrollIndex = value
  }

  @ReactProp(name = "focusInitialIndex", defaultBoolean = false)
  override fun setFocusInitialIndex(view: NativeListView, value: Boolean) {
    view.stagedFocusInitialIndex = value
  }

  @ReactProp(name = "spanCount", defaultInt = 1)
  override fun setSpanCount(view: NativeListView, value: Int) {
    // The value is clamped to at least one, so 0 or -3 from JavaScript is staged as 1.
    view.stagedSpanCount = maxOf(1, value)
  }

  @ReactProp(name = "horizontal", defaultBoolean = false)
  override fun setHorizontal(view: NativeListView, value: Boolean) {
    view.stagedHorizontal = value
  }

  // Applies the staged props once a batch of prop updates has been set.
  override fun onAfterUpdateTransaction(view: NativeListView) {
    super.onAfterUpdateTransaction(view)
    view.commitProps()
  }

  /**
   * Maps native event names to JavaScript handler prop names, so topItemSelect reaches
   * onItemSelect.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> = MapBuilder.of(
    "topItemFocus", MapBuilder.of("registrationName", "onItemFocus"),
    "topItemSelect", MapBuilder.of("registrationName", "onItemSelect"),
    "topItemLongPress", MapBuilder.of("registrationName", "onItemLongPress"),
    "topEndReached", MapBuilder.of("registrationName", "onEndReached")
  )

  override fun receiveCommand(
    view: NativeListView,
    commandId: String,
    args: ReadableArray?
  ) {
    // Unknown command ids match no branch and do nothing. A null args array skips every command,
    // and for the three item commands a null first string also skips the call.
    when (commandId) {
      COMMAND_UPDATE_ITEMS -> args?.getString(0)?.let { view.updateItems(it) }
      COMMAND_APPEND_ITEMS -> args?.getString(0)?.let { view.appendItems(it) }
      COMMAND_SET_ITEMS -> args?.getString(0)?.let { view.setItems(it) }
      COMMAND_REQUEST_FOCUS_AT_INDEX ->
        args?.let { view.focusIndex(it.getInt(0)) }
      // Reads an int at index 0 and a boolean at index 1, so the array must hold both.
      COMMAND_SELECT_INDEX ->
        args?.let { view.selectIndex(it.getInt(0), it.getBoolean(1)) }
    }
  }
}
