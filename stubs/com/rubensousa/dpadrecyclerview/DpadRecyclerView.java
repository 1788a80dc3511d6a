// Stand-in for the DpadRecyclerView library, which no registry here serves: a small working replacement with
// only the members this app calls, written from its callers (epglist/, nativelist/).
package com.rubensousa.dpadrecyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView on a GridLayoutManager that keeps a selected position for D-pad navigation: focus moving
 * onto a child selects it, focus entering the list lands on the selected item, and a data-set change keeps the
 * selection and its focus.
 */
public class DpadRecyclerView extends RecyclerView {
  private final GridLayoutManager grid;
  private final List<OnViewHolderSelectedListener> listeners = new ArrayList<>();
  private int selectedPosition = NO_POSITION;

  public DpadRecyclerView(Context context) {
    super(context);
    grid = new GridLayoutManager(context, 1, VERTICAL, false);
    setLayoutManager(grid);
    setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    // RecyclerView would move focus to the first row after a data-set change; onLayout restores it instead.
    setPreserveFocusAfterLayout(false);
  }

  public void addOnViewHolderSelectedListener(OnViewHolderSelectedListener listener) {
    listeners.add(listener);
  }

  /** The selected adapter position, -1 when none. */
  public int getSelectedPosition() {
    return selectedPosition;
  }

  /** Scrolls to and selects {@code position}, and focuses it when the list holds focus. */
  public void setSelectedPosition(int position) {
    scrollToPosition(position);
    select(position);
    ViewHolder holder = findViewHolderForAdapterPosition(position);
    if (hasFocus() && holder != null) {
      holder.itemView.requestFocus();
    }
  }

  public int getOrientation() {
    return grid.getOrientation();
  }

  public void setOrientation(int orientation) {
    grid.setOrientation(orientation);
  }

  public int getSpanCount() {
    return grid.getSpanCount();
  }

  public void setSpanCount(int spanCount) {
    grid.setSpanCount(spanCount);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // Focus left on the list itself, by a data-set change or a selected row not yet in view, goes to the selected
    // row, keeping the selection within the item count.
    int count = getAdapter() == null ? 0 : getAdapter().getItemCount();
    if (selectedPosition >= count) {
      select(count - 1);
    }
    ViewHolder holder = findViewHolderForAdapterPosition(selectedPosition);
    if (isFocused() && holder != null) {
      holder.itemView.requestFocus();
    }
  }

  @Override
  public void requestChildFocus(View child, View focused) {
    super.requestChildFocus(child, focused);
    int position = getChildAdapterPosition(child);
    if (position != NO_POSITION) {
      select(position);
    }
  }

  @Override
  protected boolean onRequestFocusInDescendants(int direction, @Nullable Rect previouslyFocusedRect) {
    ViewHolder holder = findViewHolderForAdapterPosition(selectedPosition);
    if (holder != null && holder.itemView.requestFocus(direction, previouslyFocusedRect)) {
      return true;
    }
    // A selected row still being scrolled into view: the list holds focus, and onLayout hands it to the row.
    if (holder == null && selectedPosition != NO_POSITION) {
      return false;
    }
    return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
  }

  private void select(int position) {
    if (position == selectedPosition) {
      return;
    }
    selectedPosition = position;
    ViewHolder holder = findViewHolderForAdapterPosition(position);
    for (OnViewHolderSelectedListener listener : new ArrayList<>(listeners)) {
      listener.onViewHolderSelected(this, holder, position, 0);
      listener.onViewHolderSelectedAndAligned(this, holder, position, 0);
    }
  }
}
