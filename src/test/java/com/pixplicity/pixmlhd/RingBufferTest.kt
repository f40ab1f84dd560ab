/*
 * Checks that the recording ring buffer overwrites its oldest samples when it wraps, and that the
 * detection buffer built over it reads them back oldest first.
 */
package com.pixplicity.pixmlhd

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class RingBufferTest {

    @Test
    fun writesWrapAroundAndUnrollOldestFirst() {
        val recording = HotwordDetector.RecordingRingBuffer(4)
        val detection = HotwordDetector.DetectionRingBuffer(4, recording)
        recording.writeAudio(floatArrayOf(0.1f, 0.2f, 0.3f))
        recording.writeAudio(floatArrayOf(0.4f, 0.5f, 0.6f))

        // With capacity 4 and six floats written, 0.5 and 0.6 overwrite slots 0 and 1. The offset
        // then points at slot 2, which holds the oldest sample.
        assertArrayEquals(floatArrayOf(0.5f, 0.6f, 0.3f, 0.4f), recording.buffer, 0f)
        assertEquals(2, recording.recordingOffset)
        assertArrayEquals(floatArrayOf(0.3f, 0.4f, 0.5f, 0.6f), detection.buildDetectionBuffer(), 0f)

        // The shorts become 1f and -1f and fill slots 2 and 3, so the offset wraps back to 0.
        recording.writeAudio(shortArrayOf(32767, -32767))
        assertEquals(0, recording.recordingOffset)
        assertArrayEquals(floatArrayOf(0.5f, 0.6f, 1f, -1f), detection.buildDetectionBuffer(), 0f)
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0x3F, 0xCC.toByte(), 0x4C, 0xFF.toByte(), 0x7F, 0x01, 0x80.toByte()),
                detection.createDetectionSample())
    }
}
