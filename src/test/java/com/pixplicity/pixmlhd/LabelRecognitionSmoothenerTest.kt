/*
 * Unit tests of LabelRecognitionSmoothener over four labels, fed one-hot scores at chosen
 * millisecond times; only window, minimumCount and minimumGap vary between tests.
 */
package com.pixplicity.pixmlhd

import com.pixplicity.pixmlhd.LabelRecognitionSmoothener.RecognitionResult
import org.junit.Assert.assertEquals
import org.junit.Test

class LabelRecognitionSmoothenerTest {

    private val labels = listOf("_silence_", "_unknown_", "yes", "no")
    private val silence = floatArrayOf(1f, 0f, 0f, 0f)
    private val yes = floatArrayOf(0f, 0f, 1f, 0f)

    private fun smoothener(window: Long, minimumCount: Int, minimumGap: Long = 0) =
            LabelRecognitionSmoothener(labels, window, 0.5f, 500, minimumCount, minimumGap)

    @Test(expected = IllegalStateException::class)
    fun refusesResultsOfTheWrongSize() {
        smoothener(1000, 1).processResultsAndGetMatch(floatArrayOf(1f, 0f), 0)
    }

    @Test
    fun refusesResultsOlderThanTheOldestKept() {
        val smoothener = smoothener(1000, 1)
        smoothener.processResultsAndGetMatch(yes, 100)
        smoothener.processResultsAndGetMatch(yes, 200)
        // 150 comes after 200 yet is accepted; only a time before the oldest kept result, 100, is
        // refused.
        smoothener.processResultsAndGetMatch(yes, 150)
        try {
            smoothener.processResultsAndGetMatch(yes, 50)
            throw AssertionError("accepted an earlier time")
        } catch (expected: IllegalStateException) {
        }
    }

    @Test
    fun matchesOnlyWithEnoughResultsAboveTheThreshold() {
        val smoothener = smoothener(1000, 3)
        // With minimumCount 3, the calls at 0, 100 and 200 return silence with score 0, unmatched.
        // The call at 300 matches yes at average 1, which is stored in previousAverageScores.
        assertEquals(RecognitionResult("_silence_", 0f, false), smoothener.processResultsAndGetMatch(yes, 0))
        assertEquals(RecognitionResult("_silence_", 0f, false), smoothener.processResultsAndGetMatch(yes, 100))
        assertEquals(RecognitionResult("_silence_", 0f, false), smoothener.processResultsAndGetMatch(yes, 200))
        assertEquals(RecognitionResult("yes", 1f, true), smoothener.processResultsAndGetMatch(yes, 300))
        assertEquals(1f, smoothener.previousAverageScores[2], 0f)

        val weak = smoothener(1000, 1)
        val low = floatArrayOf(0.3f, 0.2f, 0.4f, 0.1f)
        weak.processResultsAndGetMatch(low, 0)
        // yes leads at 0.4, below the 0.5 passed in, so it is unmatched and previousAverageScores
        // keeps 0.
        assertEquals(RecognitionResult("yes", 0.4f, false), weak.processResultsAndGetMatch(low, 300))
        assertEquals(0f, weak.previousAverageScores[2], 0f)
    }

    @Test
    fun suppressesRepeatsButNotAfterSilence() {
        val smoothener = smoothener(30, 1)
        smoothener.processResultsAndGetMatch(silence, 0)
        assertEquals(RecognitionResult("_silence_", 1f, true), smoothener.processResultsAndGetMatch(silence, 30))
        // With window 30, at 60 the window holds one silence and one yes, so silence is reported
        // at 0.5, unmatched.
        assertEquals(RecognitionResult("_silence_", 0.5f, false), smoothener.processResultsAndGetMatch(yes, 60))
        // yes is new right after the silence match, but at 120 the same label is not.
        assertEquals(RecognitionResult("yes", 1f, true), smoothener.processResultsAndGetMatch(yes, 90))
        assertEquals(RecognitionResult("yes", 1f, false), smoothener.processResultsAndGetMatch(yes, 120))
        // At 630 yes is new again, 540 ms after the match at 90 and beyond the 500 passed in.
        smoothener.processResultsAndGetMatch(yes, 600)
        assertEquals(RecognitionResult("yes", 1f, true), smoothener.processResultsAndGetMatch(yes, 630))
    }

    @Test
    fun repeatsTheLastMatchForResultsThatComeTooSoon() {
        val smoothener = smoothener(200, 1, minimumGap = 50)
        smoothener.processResultsAndGetMatch(yes, 0)
        assertEquals(RecognitionResult("yes", 1f, true), smoothener.processResultsAndGetMatch(yes, 100))
        // silence at 120 comes 20 ms after the result at 100, under the gap of 50, so the last
        // match comes back, not new.
        assertEquals(RecognitionResult("yes", 1f, false), smoothener.processResultsAndGetMatch(silence, 120))
        // The silence that came too soon was not kept: the average stays all "yes"
        assertEquals(RecognitionResult("yes", 1f, false), smoothener.processResultsAndGetMatch(yes, 200))
    }
}
