package com.pixplicity.audiorecorder

import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SpeechActivityTest {

    private var controller: ActivityController<SpeechActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        ValueAnimator.setDurationScale(1f)
    }

    @Test
    fun theTestScreenScoresLiveAudio() {
        Host.setUp()
        val microphone = Microphone(0, samplesPerMs = 32)
        // Slows the flash of a matched row down, so that it can be seen
        ValueAnimator.setDurationScale(1000f)
        val main = Host.launch().get()
        main.findViewById<View>(R.id.bt_test).performClick()
        controller = Host.follow(main, SpeechActivity::class.java)
        val list = controller!!.get().findViewById<LinearLayout>(R.id.list_view)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.tv_label) != null }
        fun label(row: View) = row.findViewById<TextView>(R.id.tv_label).text.toString()
        fun score(row: View) = row.findViewById<TextView>(R.id.tv_score).text.toString().removeSuffix("%").toFloatOrNull() ?: -1f
        fun top() = label(rows.maxByOrNull { score(it) }!!)
        fun flashing(row: View) = (row.background as ColorDrawable).color != Host.app.getColor(R.color.row_background)
        assertEquals(listOf("_silence_", "_unknown_", "hey-tj", "hey-pix-bot", "hey-pixie"), rows.map { label(it) })

        Host.waitUntil { top() == "_silence_" }
        microphone.level = 30000
        Host.waitUntil { top() == "hey-pixie" }
        Host.waitUntil { flashing(rows.last()) }
        assertEquals(listOf(false, false, false, false), rows.dropLast(1).map { flashing(it) })
    }
}
