/*
 * Lists the seven setters a list view manager must provide for its delegate. The int and boolean
 * parameters never see null, because the delegate passes 0 or false in its place.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface NativeListViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setInitialItems(T view, @Nullable String value);
  void setInitialScrollIndex(T view, int value);
  void setFocusInitialIndex(T view, boolean value);
  void setSpanCount(T view, int value);
  void setRowTheme(T view, @Nullable String value);
  void setRowType(T view, @Nullable String value);
  void setHorizontal(T view, boolean value);
}
