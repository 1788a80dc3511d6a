/*
 * Builds one EPG program row: a focusable horizontal LinearLayout holding a time label, a title, a
 * replay icon and a badge, inside a FrameLayout that adds a gap below the row. bind stores the
 * item and theme, sizes the time column and fills the children. applyState then picks the
 * background color and opacity from focus and the item's now and future flags. The inner row's
 * focus listener reruns applyState on every focus change. All sizes are dp constants converted
 * with styles.density.
 */
package com.telbevia.nativelist

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

private const val ROW_HEIGHT = 44f

private const val TIME_WIDTH = 44f

/**
 * Wider time column, chosen in bind when item.is12h is set, because 12-hour times are longer.
 */
private const val TIME_WIDTH_12H = 64f

private const val ITEM_GAP = 12f

private const val ROW_PADDING_H = 10f

private const val BADGE_PADDING_H = 6f

private const val BADGE_PADDING_V = 1f

private const val BADGE_RADIUS = 4f

private const val ROW_RADIUS = 4f

private const val ICON_SIZE = 18f

private const val ROW_GAP = 2f

/**
 * Alpha for a future program while its row is unfocused.
 */
private const val FUTURE_OPACITY = 0.55f

class EpgProgramRowView(
    context: Context,
    private val styles: EpgProgramRowStyles
) : FrameLayout(context) {
    /**
     * The inner row is the focus target, not this frame, so callers move focus to it.
     */
    val row = LinearLayout(context)
    private val time = styles.time.createView()
    private val title = styles.title.createView()
    private val replay = SvgIconView(context)
    private val badge = styles.badge.createView()
    private val rowBackground = GradientDrawable().apply {
        cornerRadius = styles.density * ROW_RADIUS
    }
    private var item: EpgProgramRowItem? = null
    private var theme: EpgProgramRowTheme = EpgProgramRowTheme.EMPTY

    init {
        // Only the inner row takes focus, so the isFocused checks in applyState read row.
        isFocusable = false
        clipChildren = false
        row.apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true
            setPadding(dp(ROW_PADDING_H), 0, dp(ROW_PADDING_H), 0)
            background = rowBackground
            addView(time, LinearLayout.LayoutParams(dp(TIME_WIDTH), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(
                title,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(ITEM_GAP)
                }
            )
            addView(
                replay,
                LinearLayout.LayoutParams(dp(ICON_SIZE), dp(ICON_SIZE)).apply {
                    marginStart = dp(ITEM_GAP)
                }
            )
            badge.setPadding(dp(BADGE_PADDING_H), dp(BADGE_PADDING_V), dp(BADGE_PADDING_H), dp(BADGE_PADDING_V))
            badge.background = GradientDrawable().apply {
                cornerRadius = styles.density * BADGE_RADIUS
            }
            addView(
                badge,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginStart = dp(ITEM_GAP)
                }
            )
        }
        addView(
            row,
            LayoutParams(LayoutParams.MATCH_PARENT, dp(ROW_HEIGHT)).apply {
                bottomMargin = dp(ROW_GAP)
            }
        )
        // Background and alpha follow focus; before the first bind, applyState returns at once
        // because item is null.
        row.setOnFocusChangeListener { _, _ -> applyState() }
    }

    fun bind(item: EpgProgramRowItem, theme: EpgProgramRowTheme) {
        this.item = item
        this.theme = theme
        (time.layoutParams as LinearLayout.LayoutParams).width = dp(if (item.is12h) TIME_WIDTH_12H else TIME_WIDTH)
        // The new width only takes effect once the row is measured again.
        time.requestLayout()
        styles.time.setText(time, item.time, theme.timeColor)
        (if (item.isNow) styles.titleBold else styles.title)
            .setText(title, item.title, theme.titleColor)
        replay.visibility = if (item.showReplay) View.VISIBLE else View.GONE
        // The icon and its color are set on every bind, even when hidden, so the color always
        // matches the current theme.
        replay.setIcon(SvgIcon.RETRY, theme.iconColor)
        badge.visibility = if (item.isNow) View.VISIBLE else View.GONE
        // Badge text and color change only while the badge is shown; a hidden badge keeps its
        // previous content.
        if (item.isNow) {
            styles.badge.setText(badge, item.nowLabel, theme.badgeTextColor)
            (badge.background as GradientDrawable).setColor(theme.badgeBg)
        }
        applyState()
    }

    private fun applyState() {
        val item = item ?: return
        // Focus wins over now: a focused current program shows focusedBg, not nowBg.
        rowBackground.setColor(
            when {
                row.isFocused -> theme.focusedBg
                item.isNow -> theme.nowBg
                else -> Color.TRANSPARENT
            }
        )
        // Focus restores full opacity: an unfocused future program shows at 0.55 and at 1 when
        // focused.
        row.alpha = if (item.isFuture && !row.isFocused) FUTURE_OPACITY else 1f
    }

    /**
     * Rounds to the nearest pixel: 44 dp at density 2.625 gives 115.5 + 0.5 = 116.
     */
    private fun dp(value: Float): Int = (value * styles.density + 0.5f).toInt()
}
