/*
 * Draws determinate progress as a pie. A thin oval border sits at the padded bounds, and inside
 * it, inset six more pixels, a filled wedge starts at twelve o'clock and sweeps clockwise in
 * proportion to progress over max. setProgress restyles the fill paint and requests a redraw.
 * onDraw lazily builds the gradient shader that later setProgress calls attach to the paint.
 */
package com.pixplicity.audiorecorder.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.pixplicity.audiorecorder.R

class CircleProgressBar(context: Context, set: AttributeSet) : ProgressBar(context, set) {

    companion object {

        private val USE_WARNING_COLOR = false

        private val REVERSED = false

        private val PADDING = 6
    }

    private val rectf = RectF()
    private val rect = Rect()

    private val paint: Paint
    private val paintBorder: Paint
    private var gradient: LinearGradient? = null

    init {

        paint = Paint()
        paint.color = ContextCompat.getColor(context, R.color.progress_color)
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL_AND_STROKE

        paintBorder = Paint()
        paintBorder.color = ContextCompat.getColor(context, R.color.progress_border)
        paintBorder.isAntiAlias = true
        paintBorder.style = Paint.Style.STROKE
        paintBorder.strokeWidth = 2f

        // Forces determinate mode so progress and max drive the drawing.
        isIndeterminate = false
    }

    /**
     * Synchronized together with onDraw so a progress change does not interleave with a draw.
     */
    @Synchronized
    override fun setProgress(progress: Int) {
        super.setProgress(progress)
        // Called from the superclass constructor before paint is assigned
        if (paint != null) {
            val perc = progress * 100 / max
            paint.color = ContextCompat.getColor(context, R.color.progress_color)
            // The gradient exists only after the first onDraw, so progress set before any draw
            // leaves the fill a plain color until the next call.
            paint.shader = gradient
            this.invalidate()
        }
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        getDrawingRect(rect)

        rect.left += paddingLeft
        rect.top += paddingTop
        rect.right -= paddingRight
        rect.bottom -= paddingBottom

        rectf.set(rect)
        canvas.drawOval(rectf, paintBorder)

        rect.left += PADDING
        rect.top += PADDING
        rect.right -= PADDING
        rect.bottom -= PADDING

        rectf.set(rect)
        if (gradient == null) {
            // The gradient runs diagonally across a fixed 0 to 100 pixel square and clamps beyond
            // it.
            gradient = LinearGradient(0f, 0f, 100f, 100f,
                    ContextCompat.getColor(context, R.color.progress_color_light),
                    ContextCompat.getColor(context, R.color.progress_color), Shader.TileMode.CLAMP)
        }
        // Integer math, multiplied before dividing: progress 25 of max 100 gives 90 degrees, a
        // quarter pie, while anything under one degree becomes 0.
        val angle = 360 * progress / max

        val percentage = if (REVERSED) (360 - angle).toFloat() else angle.toFloat()

        canvas.drawArc(rectf, 270f, percentage, true, paint)
    }
}
