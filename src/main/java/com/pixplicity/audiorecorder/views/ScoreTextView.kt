/*
 * Shows a fractional score as percent text over a background bar that grows leftward from the
 * right edge. A thin marker holds a recent high score that is above a threshold. setScore updates
 * the rectangles and text, and onDraw paints them beneath the text.
 */
package com.pixplicity.audiorecorder.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.pixplicity.audiorecorder.R
import java.util.Locale

class ScoreTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    companion object {

        private var THRESHOLD = 0.4f
    }

    private val rect = Rect()
    private val rectHigh = Rect()
    private val bgPaint = Paint()
    private val bgPaintHigh = Paint()
    private val lineWidth: Int

    private var lastHighScore: Float = 0f
    private var lastHighTime: Long = 0

    init {
        val res = context.resources
        lineWidth = res.getDimensionPixelSize(R.dimen.line_width)
        bgPaint.color = ContextCompat.getColor(context, R.color.row_score)
        bgPaintHigh.color = ContextCompat.getColor(context, R.color.row_score_high)
    }

    fun setScore(score: Float) {
        var score = score
        // Sized lazily: while the rect has no height it copies the view's current size, so calls
        // made before layout simply retry.
        if (rect.height() == 0) {
            rect.right = width
            rect.bottom = height
            rectHigh.bottom = height
        }
        // Width 400 and score 0.25 give left 300, filling the right quarter.
        rect.left = (width.toFloat() * (1f - score)).toInt()
        // A new high above 0.4 restarts a one-second hold. During the hold the text shows the high
        // while the bar tracks the live score: 0.6 then 0.3 half a second later shows 60.0%. After
        // the hold the high clears.
        if (score > lastHighScore && score > THRESHOLD) {
            lastHighScore = score
            lastHighTime = System.currentTimeMillis()
        } else if (System.currentTimeMillis() - lastHighTime < 1000) {
            score = lastHighScore
        } else {
            lastHighScore = 0f
        }
        if (lastHighScore > 0) {
            rectHigh.left = (width.toFloat() * (1f - lastHighScore)).toInt()
            rectHigh.right = rectHigh.left + lineWidth
        }
        // Locale.ENGLISH keeps a dot separator: 0.4567 becomes 45.7%.
        val percentage = String.format(Locale.ENGLISH, "%.1f%%", score * 100)
        text = percentage
    }

    public override fun onDraw(canvas: Canvas) {
        canvas.drawRect(rect, bgPaint)
        if (lastHighScore > 0) {
            canvas.drawRect(rectHigh, bgPaintHigh)
        }
        super.onDraw(canvas)
    }
}
