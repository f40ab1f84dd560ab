/*
 * Handles audio from an AudioRecorder: each buffer is written to every recording in the activity's
 * curRecordings, and at most every 60 ms the first samples become a level on the hotword sound
 * bar. When audio is ready, the record button is enabled only if the activity has a word; on
 * failure, a snackbar stays up until dismissed.
 */
package com.pixplicity.audiorecorder

import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.snackbar.Snackbar
import com.pixplicity.audiorecorder.audio.AudioRecorder
import com.pixplicity.audiorecorder.util.ByteUtil
import com.pixplicity.audiorecorder.util.setEnabledAlpha
import com.pixplicity.audiorecorder.views.SoundBarView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.math.abs

class RecordActivityAudioCallback(private val activity: RecordActivity) :
    AudioRecorder.Callback {

    private var lastUpdate: Long = 0
    private val SAMPLES = 2
    /**
     * Short.MIN_VALUE negated is the Int 32768, so this is 32767 / 2.0 = 16383.5, and a full-scale
     * sample shows as about 2.0.
     */
    private val SHORT_MAX = (-Short.MIN_VALUE - 1) / 2.0

    override fun onAudioReady() {
        GlobalScope.launch(Dispatchers.Main) {
            activity.findViewById<AppCompatButton>(R.id.bt_rec).setEnabledAlpha(activity.hasWord)
        }
    }

    override fun onAudioFailure() {
        Snackbar.make(activity.findViewById<AppCompatButton>(R.id.bt_rec), "Audio failure", Snackbar.LENGTH_INDEFINITE).show()
    }

    override fun onAudio(data: ByteArray, size: Int) {
        // Code that adds or removes recordings must lock the same list, or the loop can see it
        // change.
        synchronized(activity.curRecordings) {
            for (recording in activity.curRecordings) {
                recording.write(data)
            }
        }
        val now = System.currentTimeMillis()
        if (now - lastUpdate >= 60) {
            lastUpdate = now

            // Calculate average
            var value = 0.0
            // Needs more than 4 bytes; with fewer, the value stays 0.
            if (data.size > SAMPLES * 2) {
                for (i in 0 until SAMPLES) {
                    value += abs(ByteUtil.toShort(data[i * 2 + 1], data[i * 2]).toDouble())
                }
                if (SAMPLES > 1) {
                    value /= SAMPLES.toDouble()
                }
            }
            // For example, an average of 8191.75 shows as 0.5.
            activity.runOnUiThread { activity.findViewById<SoundBarView>(R.id.sb_hotword).value = value / SHORT_MAX }
        }
    }

}
