/*
 * Sends each list view property update, picked by name, to the matching setter on a view manager
 * that implements NativeListViewManagerInterface. The untyped value is converted first, and null
 * becomes null, 0 or false. Names without a case fall through to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class NativeListViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & NativeListViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public NativeListViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propertyName, @Nullable Object value) {
    switch (propertyName) {
      case "initialItems":
        mViewManager.setInitialItems(view, value == null ? null : (String) value);
        break;
      case "initialScrollIndex":
        // intValue truncates the Double, so 3.7 scrolls to index 3. Null gives 0.
        mViewManager.setInitialScrollIndex(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "focusInitialIndex":
        mViewManager.setFocusInitialIndex(view, value == null ? false : (boolean) value);
        break;
      case "spanCount":
        // Null also gives 0 here, so the setter cannot tell an unset span count from an explicit
        // 0.
        mViewManager.setSpanCount(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "rowTheme":
        mViewManager.setRowTheme(view, value == null ? null : (String) value);
        break;
      case "rowType":
        mViewManager.setRowType(view, value == null ? null : (String) value);
        break;
      case "horizontal":
        // Null becomes false, so only an explicit true reaches the setter as true.
        mViewManager.setHorizontal(view, value == null ? false : (boolean) value);
        break;
      default:
        // Unlisted names go to the base delegate unchanged.
        super.setProperty(view, propertyName, value);
    }
  }
}
