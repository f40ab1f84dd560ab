/*
 * Keeps the most recent recordingLength audio samples in a float ring buffer and scores them with
 * a TensorFlow graph loaded from the app's assets. Callers push 16-bit or float audio through
 * writeAudio. detect then unrolls the ring under the same lock into a linear buffer, oldest sample
 * first, and feeds it to the graph together with the sample rate. It fetches one softmax score per
 * label into a reused array. detectionSample converts whatever detect last unrolled into
 * little-endian 16-bit PCM, so it is all zeros until detect has run.
 */
package com.pixplicity.pixmlhd

import android.content.Context
import android.util.Log
import java.io.File
import java.lang.System.arraycopy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import org.tensorflow.contrib.android.TensorFlowInferenceInterface

class HotwordDetector(
    context: Context,
    labelInfo: HotwordLabelInfo,
    val sampleRateInHz: Int = 8000,
    override val sampleDurationInMs: Int = 2000
) : IDetector {

    companion object {
        private val TAG: String = HotwordDetector::class.java.simpleName

        // Name of the model asset.
        private const val MODEL_FILENAME = "file:///android_asset/conv_frozen.pb"

        // Node names of the model.
        private const val SAMPLE_RATE_NAME = "decoded_sample_data:1"
        private const val INPUT_DATA_NAME = "decoded_sample_data:0"
        private const val OUTPUT_SCORES_NAME = "labels_softmax"
    }

    private val outputScoresNames = arrayOf(OUTPUT_SCORES_NAME)

    /**
     * Number of samples in the window; with the defaults this is 8000 * 2000 / 1000 = 16000.
     * Multiplying before dividing keeps durations under one second from truncating.
     */
    private val recordingLength = (sampleRateInHz * sampleDurationInMs) / 1000

    private var filesDir = File(context.filesDir, "matches")

    private val recordingBufferLock = ReentrantLock()

    private val recordingBuffer = RecordingRingBuffer(recordingLength)
    /**
     * Has the same length as the recording ring and reads that ring's array and offset directly.
     */
    private val detectionBuffer = DetectionRingBuffer(recordingBuffer.buffer.size, recordingBuffer)



    private val inferenceInterface: TensorFlowInferenceInterface

    /**
     * Reused by every detect call and returned as is, so the next detect overwrites what an
     * earlier caller still holds.
     */
    private var outputScores: FloatArray

    init {
        Log.d(TAG, "recordingLength: ${recordingLength}")
        filesDir.mkdirs()

        inferenceInterface = TensorFlowInferenceInterface(context.assets, MODEL_FILENAME)

        outputScores = FloatArray(labelInfo.labels.size)
    }

    override val detectionSample: ByteArray
        get() = detectionBuffer.createDetectionSample()

    override fun writeAudio(input: ShortArray) {
        recordingBufferLock.withLock { recordingBuffer.writeAudio(input) }
    }

    override fun writeAudio(input: FloatArray) {
        recordingBufferLock.withLock { recordingBuffer.writeAudio(input) }
    }

    override fun detect(): FloatArray {
        val detectionBuffer = acquireDetectionBuffer()

        if (detectionBuffer.size != recordingLength) {
            Log.e(
                TAG,
                "buffer size (${detectionBuffer.size}) is not equal to expected recording length ($recordingLength)"
            )
        }

        // When inference is skipped, the previous scores are returned, which are zeros at first.
        if (detectionBuffer.size >= recordingLength) {
            inferenceInterface.feed(SAMPLE_RATE_NAME, intArrayOf(sampleRateInHz))
            // The audio goes in as a tensor of recordingLength rows by one channel.
            inferenceInterface.feed(
                INPUT_DATA_NAME,
                detectionBuffer,
                recordingLength.toLong(),
                1L
            )
            inferenceInterface.run(outputScoresNames)
            inferenceInterface.fetch(OUTPUT_SCORES_NAME, outputScores)
        }

        return outputScores
    }

    override fun detect(labelIndex: Int): Float {
        val scores = detect()

        // An index at or past the score count yields 0 instead of throwing.
        if (scores.size <= labelIndex) {
            return 0f
        }

        return scores[labelIndex]
    }



    /**
     * Holding the writer lock keeps writeAudio from moving the offset while the ring is unrolled;
     * the returned array is shared and refilled on each call.
     */
    private fun acquireDetectionBuffer(): FloatArray {
        recordingBufferLock.withLock {
            return detectionBuffer.buildDetectionBuffer()
        }
    }

    class DetectionRingBuffer(outputBufferSize: Int, private val recordingBuffer: RecordingRingBuffer) {

        private val buffer = FloatArray(outputBufferSize)

        fun buildDetectionBuffer(): FloatArray {

            // Example: with size 16000 and offset 4000, indexes 4000..15999 are copied to the
            // front, then 0..3999 after them.
            val firstPartLength = recordingBuffer.buffer.size - recordingBuffer.recordingOffset
            val secondPartLength = recordingBuffer.recordingOffset

            // Unroll the ring buffer so the oldest sample comes first.
            arraycopy(recordingBuffer.buffer, recordingBuffer.recordingOffset, buffer, 0, firstPartLength)
            arraycopy(recordingBuffer.buffer, 0, buffer, firstPartLength, secondPartLength)

            return buffer
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun createDetectionSample(): ByteArray {
            val bytes = ByteBuffer.allocate(buffer.size * 2).order(ByteOrder.LITTLE_ENDIAN)

            for (floatSample in buffer) {
                // Scales back to the 16-bit range by 32767, truncating toward zero.
                bytes.putShort((floatSample * 32767f).toInt().toShort())
            }

            return bytes.array()
        }
    }

    class RecordingRingBuffer(outputBufferSize: Int) {
        val buffer = FloatArray(outputBufferSize)

        /**
         * This is the next write position, which is also where the oldest sample sits.
         */
        var recordingOffset = 0 // the read head
            private set

        private var tempBuffer: FloatArray? = null

        fun writeAudio(input: ShortArray) {
            writeAudio(convert(input))
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun convert(input: ShortArray): FloatArray {
            var convertedBuffer = tempBuffer
            // Reallocates only when the chunk size changes, so the returned array is reused
            // between calls.
            if (convertedBuffer == null || convertedBuffer.size != input.size) {
                convertedBuffer = FloatArray(input.size)
                tempBuffer = convertedBuffer
            }

            val inputSize = convertedBuffer.size
            for (i in 0 until inputSize) {
                convertedBuffer[i] = input[i].toFloat() / 32767
            }

            return convertedBuffer // will be overwritten next call
        }

        fun writeAudio(input: FloatArray) {
            val outputBufferSize = buffer.size
            // Input must be no longer than the buffer, or the wrapped arraycopy throws. Example:
            // with size 16000, offset 15000 and 3000 samples, writeHead is 18000. 1000 samples are
            // copied to the end, 2000 to the front, and the new offset is 2000.
            val writeHead = recordingOffset + input.size

            // Whatever does not fit before the end of the buffer wraps around to its start.
            val numberToCopyFromTail = max(0, writeHead - outputBufferSize)
            val numberToCopyFromHead = input.size - numberToCopyFromTail

            arraycopy(input, 0, buffer, recordingOffset, numberToCopyFromHead)
            arraycopy(input, numberToCopyFromHead, buffer, 0, numberToCopyFromTail)

            recordingOffset = writeHead % outputBufferSize
        }
    }

}
