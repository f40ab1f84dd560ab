/*
 * start() and stop() are synchronized and share audioRecord, which is non-null only while a
 * session runs. A second start() therefore returns at once, and stop() without a session does
 * nothing. start() stores the record and launches the reader only after both construction and
 * startRecording have succeeded, and releases the record otherwise. The reader thread loops on the
 * volatile recording flag, which stop() clears before joining the thread. Only after the join does
 * stop() stop and release the record, so no read is still running on a freed record.
 */
package com.pixplicity.audiorecorder.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import kotlin.math.max

/**
 * Records 16 kHz 16-bit mono PCM from the microphone. start() opens the microphone on the calling
 * thread, reporting onAudioFailure there when it cannot; a thread of its own then calls
 * onAudioReady and hands every buffer of up to bufferSize bytes to onAudio until stop().
 */
class AudioRecorder(private val bufferSize: Int, private val callback: Callback) {

    interface Callback {
        fun onAudioReady()

        fun onAudioFailure()

        fun onAudio(data: ByteArray, size: Int)
    }

    companion object {
        private val TAG = AudioRecorder::class.java.simpleName
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    }

    private var audioRecord: AudioRecord? = null
    private var thread: Thread? = null

    @Volatile
    private var recording = false

    @Synchronized
    fun start() {
        if (audioRecord != null) {
            return
        }
        val record = try {
            val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
            // Asks for at least two reads' worth of bytes. For example, bufferSize 2048 gives 4096
            // unless getMinBufferSize demands more, and a negative error code from
            // getMinBufferSize loses to bufferSize * 2 in max.
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, max(minBufferSize, bufferSize * 2))
        } catch (e: RuntimeException) {
            Log.e(TAG, "Cannot open the microphone", e)
            null
        }
        if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            record?.release()
            callback.onAudioFailure()
            return
        }
        try {
            record.startRecording()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "Cannot start recording", e)
        }
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            record.release()
            callback.onAudioFailure()
            return
        }
        audioRecord = record
        recording = true
        thread = Thread({ read(record) }, TAG).apply { start() }
    }

    private fun read(record: AudioRecord) {
        callback.onAudioReady()
        val buffer = ByteArray(bufferSize)
        while (recording) {
            val size = record.read(buffer, 0, buffer.size)
            // A negative result is an error code: the loop and thread end, but the record stays
            // held until stop() runs.
            if (size < 0) {
                Log.e(TAG, "Reading audio failed: $size")
                break
            }
            if (size > 0 && recording) {
                // The array is copied because the same buffer is overwritten by the next read, so
                // each onAudio call gets an array of its own.
                callback.onAudio(buffer.copyOf(size), size)
            }
        }
    }

    @Synchronized
    fun stop() {
        val record = audioRecord ?: return
        recording = false
        thread?.join()
        thread = null
        audioRecord = null
        record.stop()
        record.release()
    }
}
