/*
 * Feeds HotwordDetector constant loud audio through HotwordDetectorSmoothenerDecorator aimed at
 * the last label, and checks what detect() and detect(index) return around the match.
 */
package com.pixplicity.pixmlhd

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HotwordDetectorSmoothenerDecoratorTest {

    @Test
    fun givesSmoothedScoresAndTheTargetScoreOnANewMatch() {
        val app = RuntimeEnvironment.getApplication()
        val labelInfo = HotwordLabelInfo(app)
        val target = labelInfo.labels.last()
        val detector = HotwordDetector(app, labelInfo)
        val decorator = HotwordDetectorSmoothenerDecorator(detector,
                LabelRecognitionSmoothener(labelInfo.labels, 1000, 0.8f, 1000, 1, 0), target)
        val index = labelInfo.labels.indexOf(target)

        // Writes one sample window of 30000s. An immediate detect() gives all zeros, and after 300
        // ms detect(index) returns the target score above 0.8, then 0 on the next call. detect()
        // still reports that score and sums to 1.
        decorator.writeAudio(ShortArray(detector.sampleRateInHz * detector.sampleDurationInMs / 1000) { 30000 })
        assertArrayEquals(FloatArray(labelInfo.labels.size), decorator.detect(), 0f)
        Thread.sleep(300)
        val score = decorator.detect(index)
        assertTrue("score $score", score > 0.8f)
        assertEquals(0f, decorator.detect(index), 0f)

        val smoothed = decorator.detect()
        assertEquals(score, smoothed[index], 0f)
        assertEquals(1f, smoothed.sum(), 0.001f)
    }
}
