/*
 * Renders a level meter as a row of equal bar slots. Each draw paints every slot in the off color,
 * then an optional outlined target slot, then lit bars from the left up to the current value, then
 * a single peak slot. Setting value clamps it at zero, records any new peak and redraws, and a
 * handler clears the peak after a second without a higher value. Bar count, cube-root scaling and
 * colors come from layout attributes.
 */
package com.pixplicity.audiorecorder.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import com.pixplicity.audiorecorder.R

// Cube root, spreads low levels over more bars
private fun Double.logarithmic(): Double = Math.pow(this, 1 / 3.0)

class SoundBarView : View {

    companion object {

        private val BARS = 40

        /**
         * How long a peak is held before peakReset clears it.
         */
        private val LEVEL_PEAK_LINGER_MS = 1000L

        private val STROKE = 0f
    }

    private var bars: Int = BARS
    private var logarithmic: Boolean = false

    private var colorOn: Int = -0x1000000
    private var colorOff: Int = -0x1000000
    private var colorPeak: Int = -0x1000000
    private var target: Float? = null

    var value: Double = 0.0
        set(value) {
            var value = value
            if (value < 0) {
                value = 0.0
            }
            field = value
            // A higher value replaces the peak and restarts the one-second reset, so the peak
            // falls only after a full second with no new maximum.
            if (lastPeak < value) {
                lastPeak = value
                peakHandler.removeCallbacks(peakReset)
                peakHandler.postDelayed(peakReset, (LEVEL_PEAK_LINGER_MS))
            }
            invalidate()
        }

    private var lastPeak: Double = 0.0
    // Handler() binds to the looper of the thread that creates the view, so the peak reset runs on
    // that thread.
    private var peakHandler = Handler()
    private var peakReset = Runnable {
        lastPeak = 0.0
        invalidate()
    }

    private val r = RectF()

    private val pPeak: Paint
    private val pOn: Paint
    private val pOff: Paint
    private val pTarget: Paint

    val RELATIVE_SIZE = 0.8f
    // Each bar is 0.8 of a slot wide and starts 0.4 of a slot into it.
    val RELATIVE_OFFSET = RELATIVE_SIZE / 2

    // Both constructors build the paints themselves because the paints are vals and there is no
    // primary constructor to assign them.
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle) {

        pPeak = Paint()
        pPeak.style = Paint.Style.FILL

        pOn = Paint()
        pOn.style = Paint.Style.FILL

        pOff = Paint()
        pOff.style = Paint.Style.FILL_AND_STROKE
        pOff.strokeWidth = STROKE

        pTarget = Paint()
        pTarget.style = Paint.Style.STROKE
        pTarget.strokeWidth = STROKE
        pTarget.color = -0x1

        init(context, attrs, defStyle)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes) {

        pPeak = Paint()
        pPeak.style = Paint.Style.FILL

        pOn = Paint()
        pOn.style = Paint.Style.FILL

        pOff = Paint()
        pOff.style = Paint.Style.FILL_AND_STROKE
        pOff.strokeWidth = STROKE

        pTarget = Paint()
        pTarget.style = Paint.Style.STROKE
        pTarget.strokeWidth = STROKE
        pTarget.color = -0x1

        init(context, attrs, defStyle)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        // Without attributes the defaults stay and the paints keep their constructor colors; with
        // them, the target outline takes the off color.
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(
                    attrs, R.styleable.SoundBarView, 0, 0)
            try {
                bars = typedArray.getInt(R.styleable.SoundBarView_bars, bars)
                logarithmic = typedArray.getBoolean(R.styleable.SoundBarView_logarithmic, logarithmic)
                colorOn = typedArray.getColor(R.styleable.SoundBarView_colorOn, 0xFF00FF00.toInt())
                colorOff = typedArray.getColor(R.styleable.SoundBarView_colorOff, 0xFF000000.toInt())
                colorPeak = typedArray.getColor(R.styleable.SoundBarView_colorPeak, 0xFFFFFFFF.toInt())
            } finally {
                // Recycled in finally so the typed array is returned even if reading an attribute
                // fails.
                typedArray.recycle()
            }
            pOff.color = colorOff
            pTarget.color = colorOff
            pOn.color = colorOn
            pPeak.color = colorPeak
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        r.top = STROKE
        r.left = STROKE
        r.bottom = measuredHeight - STROKE
        r.right = measuredHeight - STROKE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // This local width is one slot, the view width over the bar count: 400 px and 40 bars give
        // 10 px slots.
        val width = (width - STROKE) / bars
        var value = value
        var lastPeak = lastPeak
        // The cube root applies to both value and peak: 0.125 becomes 0.5, lighting about 20 of 40
        // bars instead of 5.
        if (logarithmic) {
            value = value.logarithmic()
            lastPeak = lastPeak.logarithmic()
        }
        val volume = value * bars
        for (i in 0..bars - 1) {
            r.left = STROKE + (i + RELATIVE_OFFSET) * width
            r.right = r.left + width * RELATIVE_SIZE
            canvas.drawRect(r, pOff)
        }
        if (target != null) {
            val t = target!!
            // The target is a fraction of the meter: 0.5 with 40 bars outlines slot 20.
            r.left = STROKE + (Math.round(t * bars) + RELATIVE_OFFSET) * width
            r.right = r.left + width * RELATIVE_SIZE
            canvas.drawRect(r, pTarget)
        }
        for (bar in 0..bars - 1) {
            // Lights bars while the index is at most value times bars, so value 0.25 with 40 bars
            // lights slots 0 through 10, and slot 0 is lit even at zero.
            if (bar <= volume) {
                r.left = STROKE + (bar + RELATIVE_OFFSET) * width
                r.right = r.left + width * RELATIVE_SIZE
                canvas.drawRect(r, pOn)
            } else {
                break
            }
        }
        // The peak slot is lastPeak × bars rounded, at most the last slot, and a peak that rounds
        // to 0 is not drawn.
        val peak = Math.round(lastPeak * bars).coerceAtMost(bars - 1L)
        if (peak > 0) {
            r.left = STROKE + (peak + RELATIVE_OFFSET) * width
            r.right = r.left + width * RELATIVE_SIZE
            canvas.drawRect(r, pPeak)
        }
    }

    fun setTarget(target: Float?) {
        this.target = target
        invalidate()
    }
}
