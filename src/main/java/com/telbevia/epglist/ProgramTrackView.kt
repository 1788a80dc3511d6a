package com.telbevia.epglist

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.view.animation.DecelerateInterpolator

/** [color] with its alpha multiplied by [factor]; past blocks dim their text this way. */
private fun scaleAlpha(color: Int, factor: Float): Int =
    Color.argb((Color.alpha(color) * factor).toInt(), Color.red(color), Color.green(color), Color.blue(color))

/**
 * Single-canvas view that renders all the program blocks of one channel
 * row as a horizontally scrolled track. No individual cells, no clipping
 * children — just one view that draws every block directly. Scrolling is
 * a single write to [scrollOffsetPx]; nothing else changes during pan.
 */
class ProgramTrackView(context: Context) : View(context) {
    /**
     * Block left and width are in dp, so both are multiplied by this to get pixels. Corner radius
     * and scroll offset are already pixels.
     */
    private val density = resources.displayMetrics.density

    /**
     * Pre-laid-out list of blocks for this row in density-independent
     * units. All x values are relative to the start of the row (NOT the
     * viewport); the view adds [scrollOffsetPx] before drawing. Each block
     * carries its own title, time label, and past/current state.
     */
    private var blocks: List<ProgramBlock> = emptyList()

    /** Horizontal scroll offset in pixels, set via [animateOffsetTo] or
     *  [setOffsetImmediate]. Changing this is the ONLY work needed to pan
     *  the row; nothing is measured or laid out. */
    private var scrollOffsetPx: Float = 0f
    /** One in-flight slide, so a new one can cancel it. */
    private var panAnimator: ValueAnimator? = null

    private var cornerRadiusPx: Float = 0f
    private var normalBg: Int = 0xFF444444.toInt()
    private var currentBg: Int = 0xFF888888.toInt()

    private val blockPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        // Scaled by density only, not by the font scale, so the text keeps its size whatever the
        // system font setting.
        textSize = 16f * this@ProgramTrackView.density
    }
    private val timePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 13f * this@ProgramTrackView.density
    }
    private val rect = RectF()

    private var titleColor: Int = 0xFFFFFFFF.toInt()
    private var timeColor: Int = 0xFFFFFFFF.toInt()
    private var pastTitleColor: Int = 0xFFFFFFFF.toInt()
    private var pastTimeColor: Int = 0xFFFFFFFF.toInt()

    /**
     * One-shot bulk content push: all blocks for this row plus the
     * shared corner radius, text colors, and background colors. The
     * per-draw path reads these fields directly.
     */
    fun setContent(
        blocks: List<ProgramBlock>,
        cornerRadiusPx: Float,
        titleColor: Int,
        timeColor: Int,
        normalBg: Int,
        currentBg: Int,
    ) {
        this.blocks = blocks
        this.cornerRadiusPx = cornerRadiusPx
        this.normalBg = normalBg
        this.currentBg = currentBg
        this.titleColor = titleColor
        this.timeColor = timeColor
        // Precompute alpha-modulated variants for past blocks so the
        // draw loop never has to allocate.
        this.pastTitleColor = scaleAlpha(titleColor, 0.5f)
        this.pastTimeColor = scaleAlpha(timeColor, 0.5f)
        invalidate()
    }

    /** Immediate offset write. Cancels any in-flight slide. */
    fun setOffsetImmediate(offsetPx: Float) {
        // Cancel before the write, or the running slide's next update would overwrite this offset.
        panAnimator?.cancel()
        scrollOffsetPx = offsetPx
        invalidate()
    }

    /**
     * Animate [scrollOffsetPx] to [offsetPx]. Any in-flight slide is
     * cancelled first, so the new animation picks up from whatever
     * `scrollOffsetPx` happens to be at that moment.
     */
    fun animateOffsetTo(offsetPx: Float, durationMs: Long = 200L) {
        panAnimator?.cancel()
        val anim = ValueAnimator.ofFloat(scrollOffsetPx, offsetPx)
        anim.duration = durationMs
        anim.interpolator = DecelerateInterpolator()
        anim.addUpdateListener {
            // The value is a Float because the animator was built with ofFloat.
            scrollOffsetPx = it.animatedValue as Float
            invalidate()
        }
        anim.start()
        // This reference is kept after the slide ends. A later cancel() on a finished animator
        // does nothing.
        panAnimator = anim
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = height.toFloat()
        val w = width.toFloat()
        // The view has no size before its first layout. Drawing is skipped until then.
        if (w <= 0f || h <= 0f) return

        // This is applied on both sides of each block. At density 2 it is 12px per side.
        val padding = 6f * density

        // Vertically center the title + time stack on the row's height.
        // Title is the upper line; time is the bottom baseline. Total
        // text stack = ascent..descent for each [Paint]; we lay out so
        // the stack centers on y = h/2.
        val tfm = titlePaint.fontMetrics
        val pfm = timePaint.fontMetrics
        val textStackHeight =
            (tfm.descent - tfm.ascent) + (pfm.descent - pfm.ascent)
        // This is negative when the row is shorter than the two text lines. Both lines then run
        // past the row edges and are clipped.
        val stackTop = (h - textStackHeight) / 2f
        // For each [Paint], `fontMetrics.ascent` is negative (distance
        // from baseline up to the top of the ascender). So the title's
        // baseline is `stackTop - ascent`, and the time's baseline is
        // `stackTop + (tfm.descent - tfm.ascent) - pfm.ascent`.
        val titleBaseline = stackTop - tfm.ascent
        val timeBaseline =
            stackTop + (tfm.descent - tfm.ascent) - pfm.ascent

        for (block in blocks) {
            // Block position in screen coords after panning.
            val screenLeft = (block.left * density).toFloat() + scrollOffsetPx
            // For example, left=100, width=50, density=2 and offset=-150 give 50..150px.
            val screenRight = (block.width * density).toFloat() + screenLeft
            // Cull: skip blocks entirely off-screen.
            if (screenRight <= 0f || screenLeft >= w) continue

            rect.set(screenLeft, 0f, screenRight, h)
            // isCurrent picks only the background and isPast picks only the text colors. A block
            // can have both flags.
            blockPaint.color = if (block.isCurrent) currentBg else normalBg
            canvas.drawRoundRect(
                rect,
                cornerRadiusPx,
                cornerRadiusPx,
                blockPaint,
            )

            // Text drawn into the block, clipped to its screen rect so
            // even an unfortunately-long title can't smear across the
            // neighbouring blocks. Title is ellipsized at the available
            // width; time label is trimmed the same way.
            val textLeft = screenLeft + padding
            val availWidth = screenRight - padding - textLeft
            // A block narrower than two paddings gets only its background. This continue runs
            // before save(), so no restore is needed.
            if (availWidth <= 0f) continue

            titlePaint.color = if (block.isPast) pastTitleColor else titleColor
            timePaint.color = if (block.isPast) pastTimeColor else timeColor

            canvas.save()
            // The clip is the block's square bounds, not its rounded outline.
            canvas.clipRect(rect)
            val titleEllip = TextUtils.ellipsize(
                block.title,
                titlePaint,
                availWidth,
                TextUtils.TruncateAt.END,
            )
            canvas.drawText(
                titleEllip,
                0,
                titleEllip.length,
                textLeft,
                titleBaseline,
                titlePaint,
            )
            val timeEllip = TextUtils.ellipsize(
                block.timeLabel,
                timePaint,
                availWidth,
                TextUtils.TruncateAt.END,
            )
            canvas.drawText(
                timeEllip,
                0,
                timeEllip.length,
                textLeft,
                timeBaseline,
                timePaint,
            )
            // Must pair with save() above, or the clips of earlier blocks would build up on later
            // ones.
            canvas.restore()
        }
    }
}
