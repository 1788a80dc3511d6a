/*
 * Declares the setters a channel list view manager must provide so its delegate can apply each
 * property by name. Parameters marked @Nullable may get null. The int, boolean and double
 * parameters always get a value, because the delegate puts 0, false or 0.0 in place of null.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface EpgChannelListViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setActiveStreamId(T view, @Nullable String value);
  /**
   * This is the only list-valued property, and the delegate passes it without a default, so null
   * can reach this setter.
   */
  void setChannels(T view, @Nullable ReadableArray value);
  void setInitialFocusIndex(T view, int value);
  void setNoEpgInformationText(T view, @Nullable String value);
  void setShowPrograms(T view, boolean value);
  void setChannelSectionBg(T view, @Nullable String value);
  void setEpgLogoBg(T view, @Nullable String value);
  void setEpgNowColor(T view, @Nullable String value);
  void setEpgTimeColor(T view, @Nullable String value);
  void setEpgTitleColor(T view, @Nullable String value);
  void setFocusedRowBorderColor(T view, @Nullable String value);
  void setFrozenTranslateX(T view, double value);
  void setPlayIndicatorColor(T view, @Nullable String value);
  void setProgramBlockBg(T view, @Nullable String value);
  void setProgramBlockCurrentBg(T view, @Nullable String value);
}
