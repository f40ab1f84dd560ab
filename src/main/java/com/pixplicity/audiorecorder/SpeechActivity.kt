/*
 * Captures 16-bit mono microphone audio at 8000 Hz on one background thread and feeds it to a
 * hotword detector. A second thread polls the detector for per-label scores and smooths them into
 * matches. It pushes those scores, plus a flash animation for each new match, to a list built in
 * onCreate. The threads are controlled through synchronized start and stop methods: starting
 * recognition first starts recording, and stopping recognition first stops recording. Each loop
 * exits when its continue flag drops or its thread field no longer refers to itself, so a restart
 * replaces an old thread instead of joining it.
 */
package com.pixplicity.audiorecorder

import android.Manifest
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.pixplicity.audiorecorder.views.ScoreTextView
import com.pixplicity.pixmlhd.HotwordDetector
import com.pixplicity.pixmlhd.HotwordLabelInfo
import com.pixplicity.pixmlhd.LabelRecognitionSmoothener
import com.pixplicity.pixmlhd.isSpecialLabel

class SpeechActivity : BaseActivity() {
    /**
     * Volatile because the worker loops read these fields without a lock to detect that they were
     * stopped or replaced; writes happen inside synchronized methods.
     */
    @Volatile private var recordingThread: Thread? = null
    @Volatile private var recognitionThread: Thread? = null
    @Volatile private var shouldContinue = true
    @Volatile private var shouldContinueRecognition = true
    /**
     * Label names in detector order; index i here matches scoreLabels[i] and the i-th detector
     * score.
     */
    private val displayedLabels: MutableList<String> = ArrayList()
    private var scoreLabels: MutableList<ScoreTextView> = ArrayList()

    private lateinit var labelInfo: HotwordLabelInfo
    private lateinit var hotwordDetector: HotwordDetector
    private lateinit var labelRecognitionSmoothener: LabelRecognitionSmoothener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_test)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val list = findViewById<LinearLayout>(R.id.list_view)

        labelInfo = HotwordLabelInfo(this)
        hotwordDetector = HotwordDetector(this, labelInfo, SAMPLE_RATE)
        displayedLabels.addAll(labelInfo.labels)
        scoreLabels.clear()
        (0..<displayedLabels.size).forEach { i ->
            if (i == 0) {
                // The first pass clears the layout, and later passes add a separator before each
                // row, so separators sit only between rows.
                list.removeAllViews()
            } else {
                // Separator
                layoutInflater.inflate(R.layout.list_separator, list)
            }
            val item = displayedLabels[i]
            // Inflated without a parent so the row is attached by addView below, while the
            // separator's inflate call attaches it directly.
            val text =
                    layoutInflater.inflate(R.layout.list_text_item, null)
            val label = text.findViewById<TextView>(R.id.tv_label)
            val score = text.findViewById<ScoreTextView>(R.id.tv_score)
            // Filled in label order, which recognize relies on when it indexes score views by
            // label position.
            scoreLabels.add(score)
            label.text = item
            list.addView(text)
        }

        labelRecognitionSmoothener =
                LabelRecognitionSmoothener(labelInfo.labels, AVERAGE_WINDOW_DURATION_MS, DETECTION_THRESHOLD, SUPPRESSION_MS, MINIMUM_COUNT, MINIMUM_TIME_BETWEEN_SAMPLES_MS)

        // Granting leads to onRequestPermissionsResult starting recognition; before Android M
        // nothing is requested and onStart starts it directly.
        requestMicrophonePermission()
    }

    override fun onStart() {
        super.onStart()

        // Before Android M the permission is granted at install time, so only newer versions are
        // checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecognition()
        }
    }

    override fun onStop() {
        // Clearing recordingThread makes the record loop exit, and that thread then calls
        // stopRecognition, so recognition stops too.
        stopRecording()
        super.onStop()
    }

    private fun requestMicrophonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is checked because only RECORD_AUDIO is requested.
        if (requestCode == REQUEST_RECORD_AUDIO
                && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecognition()
        }
    }

    @Synchronized
    fun startRecording() {
        // A running thread makes a repeated start a no-op.
        if (recordingThread != null) {
            return
        }
        shouldContinue = true
        recordingThread = Thread { this.record() }
        recordingThread!!.start()
    }

    @Synchronized
    fun stopRecording() {
        if (recordingThread == null) {
            return
        }
        shouldContinue = false
        // Nothing waits for the thread; it notices after its current read and releases the
        // recorder itself.
        recordingThread = null
    }

    private fun record() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)

        // Estimate the buffer size we'll need for this device.
        var bufferSize =
                AudioRecord.getMinBufferSize(
                        SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            // Fallback of 16000 bytes, one second of 16-bit mono audio at 8000 Hz.
            bufferSize = SAMPLE_RATE * 2
        }
        // Two bytes per 16-bit sample, so for example 16000 bytes give 8000 shorts.
        val audioBuffer = ShortArray(bufferSize / 2)

        val record = AudioRecord(
                MediaRecorder.AudioSource.DEFAULT,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
        )

        if (record.state != AudioRecord.STATE_INITIALIZED) {
            android.util.Log.e(TAG, "Audio Record can't initialize!")
            record.release()
            // Stops recognition too, so the second thread does not poll a detector that is never
            // fed.
            stopRecognition()
            return
        }
        record.startRecording()
        android.util.Log.v(TAG, "Start recording")

        // Loop, gathering audio data and passing it to the detector, until this thread is stopped
        // or replaced by a restart.
        while (shouldContinue && recordingThread === Thread.currentThread()) {
            val numberRead = record.read(audioBuffer, 0, audioBuffer.size)
            // A negative count is an error code: the recorder can't be read any more.
            if (numberRead < 0) break
            // A short read is copied so the detector gets only valid samples; a full read passes
            // the shared buffer, which the next read overwrites.
            val dataBuffer = if (numberRead != audioBuffer.size) {
                audioBuffer.copyOf(numberRead)
            } else {
                audioBuffer
            }
            hotwordDetector.writeAudio(dataBuffer)
        }

        record.stop()
        record.release()

        // When recording ends, recognition is stopped as well, so it does not keep polling a
        // detector that is no longer fed. A thread replaced by a restart leaves the new one running.
        synchronized(this) {
            if (recordingThread == null || recordingThread === Thread.currentThread()) stopRecognition()
        }
    }

    @Synchronized
    fun startRecognition() {
        // Recording is started before the early return, so a missing recording thread is restarted
        // even while recognition is already running.
        startRecording()

        if (recognitionThread != null) {
            return
        }
        shouldContinueRecognition = true
        recognitionThread = Thread { this.recognize() }
        recognitionThread!!.start()
    }

    @Synchronized
    fun stopRecognition() {
        // Recording is stopped before the early return, so it ends even if no recognition thread
        // exists.
        stopRecording()

        if (recognitionThread == null) {
            return
        }
        shouldContinueRecognition = false
        recognitionThread = null
    }

    private fun recognize() {
        android.util.Log.v(TAG, "Start recognition")

        while (shouldContinueRecognition && recognitionThread === Thread.currentThread()) {
            val recognitionScores = hotwordDetector.detect()

            // Taken after detect returns, so the smoothener times its windows from when the scores
            // became available.
            val startTime = System.currentTimeMillis()

            val result: LabelRecognitionSmoothener.RecognitionResult =
                    labelRecognitionSmoothener.processResultsAndGetMatch(
                            recognitionScores,
                            startTime
                    )
            // Views are touched only on the UI thread; each posted block keeps its own iteration's
            // scores and result.
            runOnUiThread {
                for (i in labelInfo.labels.indices) {
                    scoreLabels[i].setScore(recognitionScores[i])
                }

                // Only a new match on a non-special label flashes a row; other results just update
                // the scores.
                if (!result.isSpecialLabel() && result.isNewMatch) {
                    var matchingLabel = -1
                    for (i in labelInfo.labels.indices) {
                        if (labelInfo.labels[i] == result.label) {
                            matchingLabel = i
                        }
                    }
                    // Animates the whole row, the parent of the score view.
                    val target: View = scoreLabels[matchingLabel].parent as View
                    val set = AnimatorInflater.loadAnimator(
                            this,
                            R.animator.color_animation
                    ) as AnimatorSet
                    set.setTarget(target)
                    set.start()
                }
            }

            // Pauses 50 ms between polls, which is the same spacing the smoothener is given, for
            // at most about 20 polls a second.
            SystemClock.sleep(MINIMUM_TIME_BETWEEN_SAMPLES_MS.toLong())
        }
        android.util.Log.v(TAG, "End recognition")
    }

    companion object {
        private val TAG: String = SpeechActivity::class.java.simpleName
        private const val SAMPLE_RATE = 8000

        private const val AVERAGE_WINDOW_DURATION_MS = 250L
        private const val DETECTION_THRESHOLD = 0.8f
        private const val SUPPRESSION_MS = 800
        private const val MINIMUM_COUNT = 3
        private const val MINIMUM_TIME_BETWEEN_SAMPLES_MS = 50L
        /**
         * Used only to recognise this request in onRequestPermissionsResult.
         */
        private const val REQUEST_RECORD_AUDIO = 13
    }
}
