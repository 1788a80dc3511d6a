// Stand-in for the listener of the DpadRecyclerView library, which no registry here serves; see DpadRecyclerView.
package com.rubensousa.dpadrecyclerview;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/** Told when the selected position of a {@link DpadRecyclerView} changes. */
public interface OnViewHolderSelectedListener {
  void onViewHolderSelected(
      DpadRecyclerView parent, @Nullable RecyclerView.ViewHolder child, int position, int subPosition);

  void onViewHolderSelectedAndAligned(
      DpadRecyclerView parent, @Nullable RecyclerView.ViewHolder child, int position, int subPosition);
}
