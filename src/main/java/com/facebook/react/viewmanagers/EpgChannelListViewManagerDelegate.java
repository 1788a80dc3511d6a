/*
 * Sends each property update, picked by its exact name, to the matching setter on a view manager
 * that implements EpgChannelListViewManagerInterface. The untyped value is converted to the
 * setter's parameter type first. A null value becomes a default (null, 0, 0.0 or false) before the
 * call. Names with no case here go to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

/**
 * U must be both a BaseViewManager and an EpgChannelListViewManagerInterface, so one manager
 * object provides the base handling and the fifteen setters the switch calls.
 */
public class EpgChannelListViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & EpgChannelListViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public EpgChannelListViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propertyName, @Nullable Object value) {
    // A value whose type differs from what its case expects throws ClassCastException at the cast.
    switch (propertyName) {
      case "activeStreamId":
        mViewManager.setActiveStreamId(view, value == null ? null : (String) value);
        break;
      case "channels":
        // Unlike the other cases there is no null default: null casts to a null ReadableArray and
        // is passed on as is.
        mViewManager.setChannels(view, (ReadableArray) value);
        break;
      case "initialFocusIndex":
        // Numbers arrive as Double and intValue truncates them, so 2.9 gives index 2 and -1.5
        // gives -1. A missing value gives 0.
        mViewManager.setInitialFocusIndex(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "noEpgInformationText":
        mViewManager.setNoEpgInformationText(view, value == null ? null : (String) value);
        break;
      case "showPrograms":
        // The cast unboxes a Boolean. Null becomes false, so an unset flag and an explicit false
        // look the same to the setter.
        mViewManager.setShowPrograms(view, value == null ? false : (boolean) value);
        break;
      case "channelSectionBg":
        mViewManager.setChannelSectionBg(view, value == null ? null : (String) value);
        break;
      case "epgLogoBg":
        mViewManager.setEpgLogoBg(view, value == null ? null : (String) value);
        break;
      case "epgNowColor":
        mViewManager.setEpgNowColor(view, value == null ? null : (String) value);
        break;
      case "epgTimeColor":
        mViewManager.setEpgTimeColor(view, value == null ? null : (String) value);
        break;
      case "epgTitleColor":
        mViewManager.setEpgTitleColor(view, value == null ? null : (String) value);
        break;
      case "focusedRowBorderColor":
        mViewManager.setFocusedRowBorderColor(view, value == null ? null : (String) value);
        break;
      case "frozenTranslateX":
        // The Double is unboxed with its fraction kept, so 12.5 stays 12.5. Null gives 0.0.
        mViewManager.setFrozenTranslateX(view, value == null ? 0.0 : (double) ((Double) value));
        break;
      case "playIndicatorColor":
        mViewManager.setPlayIndicatorColor(view, value == null ? null : (String) value);
        break;
      case "programBlockBg":
        mViewManager.setProgramBlockBg(view, value == null ? null : (String) value);
        break;
      case "programBlockCurrentBg":
        mViewManager.setProgramBlockCurrentBg(view, value == null ? null : (String) value);
        break;
      default:
        // Any name not listed above is left to the base delegate's handling.
        super.setProperty(view, propertyName, value);
    }
  }
}
