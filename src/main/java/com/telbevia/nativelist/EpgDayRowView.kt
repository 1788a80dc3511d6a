package com.telbevia.nativelist

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

// EPG day-row chip styling (dp): pills with padding 8/14, radius 8, 2dp ring.
private const val SEGMENT_RADIUS = 8f

private const val SEGMENT_PADDING_H = 14f

private const val SEGMENT_PADDING_V = 8f

private const val SEGMENT_BORDER = 2f

/** Uniform horizontal gap between day chips — an equal trailing inset on every
 *  chip except the last. */
private const val SEGMENT_GAP = 4f

/**
 * One EPG day chip: a real [TextView] pill inside a [FrameLayout] row.
 * `bind` applies unfocused colours + the trailing gap; the focus listener swaps the
 * pill's focus border ON TOP of the unchanged base colours.
 */
class EpgDayRowView(
    context: Context,
    private val styles: EpgDayRowStyles,
) : FrameLayout(context) {

    /** The pill itself — the real focus target (rows are non-focusable). */
    val segment: TextView = styles.label.createView()

    /**
     * One drawable per view, reused across binds: bind swaps its colours and applyBorder swaps its
     * stroke.
     */
    private val segmentBackground = GradientDrawable().apply {
        cornerRadius = SEGMENT_RADIUS * styles.density
        orientation = GradientDrawable.Orientation.LEFT_RIGHT
    }

    /** Cached for the focus-border listener. */
    private var theme: EpgDayRowTheme = EpgDayRowTheme.EMPTY

    init {
        // The row stays non-focusable so D-pad focus lands on the pill, and the ring draws around
        // the pill rather than the gap.
        isFocusable = false
        segment.isFocusable = true
        segment.gravity = Gravity.CENTER
        segment.setPadding(dp(SEGMENT_PADDING_H), dp(SEGMENT_PADDING_V), dp(SEGMENT_PADDING_H), dp(SEGMENT_PADDING_V))
        segment.background = segmentBackground
        addView(segment, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))

        // Any focus change redraws the stroke from the cached theme, so bind must store the theme
        // before focus can move.
        segment.setOnFocusChangeListener { _, _ -> applyBorder() }
    }

    fun bind(item: EpgDayRowItem, position: Int, count: Int, theme: EpgDayRowTheme) {
        // Must come before applyBorder, which reads this field.
        this.theme = theme
        val style = if (item.isActive) styles.labelActive else styles.label
        style.setText(segment, item.label, if (item.isActive) theme.activeTextColor else theme.textColor)

        // Active chip fills with the accent gradient; inactive with the flat surface
        // colour on both gradient stops.
        val stops = if (item.isActive) {
            intArrayOf(theme.activeStart, theme.activeEnd)
        } else {
            intArrayOf(theme.inactiveBg, theme.inactiveBg)
        }
        segmentBackground.colors = stops

        // End-inset so chips stay shrink-wrap (content-hugging) at a uniform gap.
        // No inset after the last chip.
        setPadding(0, 0, if (position < count - 1) dp(SEGMENT_GAP) else 0, 0)

        // A recycled view may already hold focus; refresh the ring so it uses the new theme's
        // colour.
        applyBorder()
    }

    /**
     * Focus ring = a 2dp stroke in the theme focus colour around the pill; it is
     * transparent unless the pill is focused.
     */
    private fun applyBorder() {
        segmentBackground.setStroke(
            dp(SEGMENT_BORDER),
            if (segment.isFocused) theme.focusBorder else Color.TRANSPARENT,
        )
    }

    /**
     * Rounds to the nearest pixel: 14dp at density 2.625 is 36.75, plus 0.5 truncates to 37.
     */
    private fun dp(value: Float): Int = (value * styles.density + 0.5f).toInt()
}
