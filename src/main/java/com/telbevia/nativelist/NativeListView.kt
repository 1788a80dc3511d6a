/*
 * Shows a D-pad navigable list of rows whose views are created and bound by a RowPresenter chosen
 * from the staged row type, and reports select, long-press, focus and end-reached events through
 * callbacks. Props are written to the staged fields and then applied together by commitProps,
 * which must run before items are set, because parsing and binding need a presenter. Item changes
 * arrive as JSON through setItems, appendItems and updateItems, and each change is followed by one
 * posted measure and layout pass. Focus requests are held as a pending flag until onLayout finds a
 * view holder for the selected row.
 */
package com.telbevia.nativelist

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rubensousa.dpadrecyclerview.DpadRecyclerView
import com.rubensousa.dpadrecyclerview.OnViewHolderSelectedListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Counted in rows, so the item window scales with span count; with span 3, onEndReached can fire
 * once selection reaches any of the last 15 items.
 */
private const val END_REACHED_THRESHOLD_ROWS = 5

/**
 * Row list backed by a [DpadRecyclerView]. Items are updated through
 * [RecyclerView.Adapter] notifications, and `onEndReached` fires once per
 * item count when the selection nears the end.
 */
class NativeListView(context: Context) : DpadRecyclerView(context) {

    var onItemSelect: ((Int) -> Unit)? = null
    var onItemLongPress: ((Int) -> Unit)? = null
    var onItemFocus: ((Int) -> Unit)? = null
    var onEndReached: (() -> Unit)? = null

    private var presenter: RowPresenter? = null
    private var appliedRowType: String? = null
    private var appliedTheme: String? = null
    private val items = ArrayList<Any>()
    private val listAdapter = ListAdapter()
    /**
     * -1 means it has not fired yet; setItems resets it, while appendItems leaves it alone, since
     * the larger count already differs and re-arms the check.
     */
    private var lastEndReachedCount = -1
    /**
     * Once true, later commits never reseed items, even if stagedInitialItems changes.
     */
    private var initialItemsApplied = false
    /**
     * Set by selectIndex and commitProps, cleared in onLayout when the selected position has a
     * holder.
     */
    private var isFocusPending = false

    // Props staged until commitProps.
    internal var stagedRowType: String? = null
    internal var stagedHorizontal = false
    internal var stagedSpanCount = 1
    internal var stagedTheme: String? = null
    internal var stagedInitialItems: String? = null
    internal var stagedInitialScrollIndex = -1
    internal var stagedFocusInitialIndex = false

    init {
        adapter = listAdapter
        // No item animations.
        itemAnimator = null
        clipChildren = false
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        addOnViewHolderSelectedListener(object : OnViewHolderSelectedListener {
            override fun onViewHolderSelected(
                parent: DpadRecyclerView,
                child: RecyclerView.ViewHolder?,
                position: Int,
                subPosition: Int,
            ) {
                val total = items.size
                // With 40 items, span 2 and threshold 5, positions 30 to 39 qualify; after firing
                // at 40 items it stays quiet until the count changes.
                if (position >= 0 && total != 0 &&
                    position >= total - getSpanCount() * END_REACHED_THRESHOLD_ROWS &&
                    lastEndReachedCount != total
                ) {
                    lastEndReachedCount = total
                    onEndReached?.invoke()
                }
            }

            override fun onViewHolderSelectedAndAligned(
                parent: DpadRecyclerView,
                child: RecyclerView.ViewHolder?,
                position: Int,
                subPosition: Int,
            ) = Unit
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        pinMatchParent()
    }

    // Forces both axes of the current layout params to MATCH_PARENT.
    private fun pinMatchParent() {
        layoutParams?.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        val save = canvas.save()
        // The save, clip and restore keep child drawing within the list's own bounds, since
        // clipChildren is off, without leaving the clip on the canvas.
        canvas.clipRect(0, 0, width, height)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(save)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Width changes shift the current origin → re-bind so cards follow.
        if (w != oldw && isBindable) listAdapter.notifyDataSetChanged()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Re-assert MATCH_PARENT before every layout pass.
        pinMatchParent()
        super.onLayout(changed, l, t, r, b)
        // Focus waits until the selected row is laid out, so requestFocus has a row to land on.
        if (isFocusPending && findViewHolderForAdapterPosition(getSelectedPosition()) != null) {
            isFocusPending = false
            requestFocus()
        }
    }

    fun commitProps() {
        var changed = false
        // A new row type replaces the presenter and clears appliedTheme, so the staged theme is
        // pushed to the new presenter below.
        if (stagedRowType != appliedRowType) {
            appliedRowType = stagedRowType
            presenter = RowPresenter.forType(stagedRowType, context)
            appliedTheme = null
            changed = true
        }
        // Without a presenter nothing else is applied; orientation and span are checked against
        // live state, so a later commit retries them.
        val presenter = presenter ?: return

        val horizontal = stagedHorizontal
        if (horizontal != (getOrientation() == RecyclerView.HORIZONTAL)) {
            setOrientation(if (horizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL)
            changed = true
            isHorizontalScrollBarEnabled = false
        }
        if (stagedSpanCount != getSpanCount()) {
            setSpanCount(stagedSpanCount)
            changed = true
        }
        if (stagedTheme != appliedTheme) {
            // A null staged theme keeps whatever theme was last applied.
            stagedTheme?.let {
                appliedTheme = it
                presenter.setTheme(JSONObject(it))
                changed = true
            }
        }

        // Seed the initial items only once.
        if (!initialItemsApplied && stagedInitialItems != null) {
            initialItemsApplied = true
            items.clear()
            items.addAll(parseItems(stagedInitialItems!!))
            listAdapter.notifyDataSetChanged()
            val count = items.size
            // For example, index 4 of 10 items is selected here; index 0 skips selection but still
            // counts for the pending-focus check below.
            val shouldSelectInitialItem = stagedInitialScrollIndex in 1 until count
            if (shouldSelectInitialItem) {
                setSelectedPosition(stagedInitialScrollIndex)
            }
            if (stagedInitialScrollIndex in 0 until count && stagedFocusInitialIndex) {
                isFocusPending = true
            }
            scheduleLayoutPass()
            // Returns early because the full rebind and the layout pass are already done, so the
            // changed branch would repeat them.
            return
        }

        if (changed) {
            listAdapter.notifyDataSetChanged()
            scheduleLayoutPass()
        }
    }

    private val layoutPass = Runnable {
        // The flag is cleared first, so a request made during this pass can post again.
        isLayoutPassScheduled = false
        // Forces an immediate measure and layout at the current size.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        measure(widthSpec, heightSpec)
        layout(left, top, right, bottom)
    }
    private var isLayoutPassScheduled = false

    private fun scheduleLayoutPass() {
        // Coalesces many requests before the next frame into one posted pass.
        if (isLayoutPassScheduled) return
        isLayoutPassScheduled = true
        post(layoutPass)
    }

    fun setItems(json: String) {
        items.clear()
        items.addAll(parseItems(json))
        lastEndReachedCount = -1
        listAdapter.notifyDataSetChanged()
        scheduleLayoutPass()
    }

    fun appendItems(json: String) {
        val incoming = parseItems(json)
        if (incoming.isEmpty()) return
        val start = items.size
        val previousLastIndex = start - 1
        items.addAll(incoming)
        if (!isBindable) return
        // Rebind the previously-last row, whose binding depends on the item count.
        if (previousLastIndex >= 0) {
            // Start of the previous last item's row; with previousLastIndex 7 and span 3, rowStart
            // is 6 and items 6 to 7 are rebound.
            val rowStart = previousLastIndex - (previousLastIndex % getSpanCount())
            listAdapter.notifyItemRangeChanged(rowStart, previousLastIndex - rowStart + 1)
        }
        listAdapter.notifyItemRangeInserted(start, incoming.size)
        scheduleLayoutPass()
    }

    fun updateItems(json: String) {
        val array = JSONArray(json)
        val presenter = presenter ?: return
        var scheduleLayout = false
        for (i in 0 until array.length()) {
            val entry = array.getJSONObject(i)
            // Each entry needs an "index" and an "item" object; org.json throws if either is
            // missing, while an out-of-range index is skipped.
            val index = entry.getInt("index")
            if (index !in items.indices) continue
            items[index] = presenter.parseItem(entry.getJSONObject("item"))
            // Rebind attached holders in place; others get a change notification.
            val holder = findViewHolderForAdapterPosition(index)
            if (holder != null) {
                presenter.bind(holder.itemView, items[index], index, items.size, getSpanCount(), currentOrigin())
                // Vertical lists skip the layout pass after an in-place rebind; horizontal ones
                // still request it.
                if (getOrientation() != RecyclerView.HORIZONTAL) continue
            } else {
                listAdapter.notifyItemChanged(index)
            }
            scheduleLayout = true
        }
        if (scheduleLayout) scheduleLayoutPass()
    }

    fun selectIndex(index: Int, focus: Boolean) {
        if (index !in items.indices) return
        setSelectedPosition(index)
        // Focus is not requested here; it waits for onLayout once the selected row has a holder.
        if (focus) isFocusPending = true
        scheduleLayoutPass()
    }

    // Focuses directly when the index is already selected and attached;
    // otherwise selects it and defers focus to the next layout.
    fun focusIndex(index: Int) {
        if (index !in items.indices) return
        if (index == getSelectedPosition() && findViewHolderForAdapterPosition(index) != null) {
            requestFocus()
            return
        }
        selectIndex(index, focus = true)
    }

    private val isBindable: Boolean get() = presenter != null

    /** Block origin is the list's left edge; base = real measured width. */
    private fun currentOrigin() = PixelOrigin(0.0, 0.0, width.toDouble())

    private fun parseItems(json: String): List<Any> {
        val presenter = presenter ?: return emptyList()
        val array = JSONArray(json)
        // Every element must be a JSON object, or getJSONObject throws.
        return List(array.length()) { presenter.parseItem(array.getJSONObject(it)) }
    }

    private inner class ListAdapter : RecyclerView.Adapter<RowHolder>() {
        /**
         * Reporting no items without a presenter keeps onCreateViewHolder's non-null assertion
         * from being reached.
         */
        override fun getItemCount(): Int = if (isBindable) items.size else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val presenter = presenter!!
            val view = presenter.createView(parent)
            val holder = RowHolder(view)
            // Listeners go on the presenter's focus view, which may be a child of the row root.
            val actionView = presenter.focusView(view)
            actionView.setOnClickListener {
                // The position is read at click time; NO_POSITION, seen while updates are pending,
                // is dropped.
                holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                    ?.let { position -> onItemSelect?.invoke(position) }
            }
            actionView.setOnLongClickListener {
                holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                    ?.let { position -> onItemLongPress?.invoke(position) }
                // Returning true consumes the long press, so no click follows it.
                true
            }
            // Any focus listener the presenter set is kept and called first.
            val existingFocusListener = actionView.onFocusChangeListener
            actionView.setOnFocusChangeListener { view, hasFocus ->
                existingFocusListener?.onFocusChange(view, hasFocus)
                if (hasFocus) {
                    holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                        ?.let { position -> onItemFocus?.invoke(position) }
                }
            }
            return holder
        }

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            presenter?.bind(holder.itemView, items[position], position, items.size, getSpanCount(), currentOrigin())
        }
    }

    private class RowHolder(view: View) : RecyclerView.ViewHolder(view)
}
