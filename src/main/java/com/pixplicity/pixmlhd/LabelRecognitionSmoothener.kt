package com.pixplicity.pixmlhd

import java.util.ArrayDeque

/**
 * made for use without streaming, so sampling of the event count, etc has to be done by the user class
 *
 * Given a list of recent recog results, figures out when there's a new word detected.
 */
class LabelRecognitionSmoothener(
    private val labels: List<String>,
    private val averageWindowDurationMs: Long,
    private val detectionThreshold: Float,
    private val suppressionMs: Int,
    private val minimumResultCount: Int,
    private val minimumTimeBetweenSamplesMs: Long,
    private val enableVerboseLogging: Boolean = false
) {

    companion object {
        private val TAG = LabelRecognitionSmoothener::class.java.simpleName

        private const val SILENCE_LABEL = "_silence_"
        private const val MINIMUM_TIME_FRACTION = 4.0f
    }

    /**
     * Timestamped score arrays, oldest first. Arrays are kept by reference, so callers must not
     * modify them after passing them in.
     */
    private val previousResults = ArrayDeque<Pair<Long, FloatArray>>()

    private var previousTopLabel = SILENCE_LABEL
    /**
     * MIN_VALUE means no match has been accepted yet.
     */
    private var previousTopLabelTime = Long.MIN_VALUE
    private var previousTopLabelScore = 0.0f


    /**
     * All zeros until the first new match, and replaced only when a new match is found.
     */
    private var _previousAverageScores = FloatArray(labels.size)

    val previousAverageScores: FloatArray
        get() = _previousAverageScores.clone()


    /**
     * Call this at intervals to get the smoothened samples and calculate if matched.
     * Each sample should be an array of output results per label
     * Throws an exception when a timestamp earlier than the oldest kept one is passed in
     */
    fun processResultsAndGetMatch(newResults: FloatArray, currentTimeMs: Long): RecognitionResult {

        if (newResults.size != labels.size)
            throw IllegalStateException("The results for recognition should contain ${labels.size} elements, but there are ${newResults.size}")

        // Checked against the oldest kept timestamp, so a time between the oldest and the newest
        // is still accepted.
        if (previousResults.isNotEmpty() && currentTimeMs < previousResults.first().first)
            throw IllegalStateException("You must feed results in increasing time order, but received a timestamp of $currentTimeMs that was earlier than the previous one of ${previousResults.first().first}")

        val previousResultsSize = previousResults.size

        // Throttling starts once two results are kept. A throttled call stores nothing and repeats
        // the last match with isNewMatch false.
        if (previousResultsSize > 1) {
            val timeSinceMostRecent = currentTimeMs - previousResults.last().first
            if (timeSinceMostRecent < minimumTimeBetweenSamplesMs) {
                return RecognitionResult(previousTopLabel, previousTopLabelScore, false)
            }
        }

        previousResults.addLast(Pair(currentTimeMs, newResults))

        // Prune any earlier results that are too old for the averaging window.
        val timeLimit = currentTimeMs - averageWindowDurationMs
        // With a non-negative window the newly added result is never pruned, so the deque cannot
        // run empty here.
        while (previousResults.first().first < timeLimit) {
            previousResults.removeFirst()
        }

        // If there are too few results, assume the result will be unreliable and
        // bail.
        val earliestTime = previousResults.first().first
        val samplesDuration = currentTimeMs - earliestTime
        // previousResultsSize counts the results before this one was added and before pruning.
        // With a 1000 ms window, the kept results must span at least 1000 / 4 = 250 ms.
        if (previousResultsSize < minimumResultCount || samplesDuration < averageWindowDurationMs / MINIMUM_TIME_FRACTION) {
            println("Result is unreliable. Too few results or missed sampling window")
            return RecognitionResult(previousTopLabel, 0.0f, false)
        }

        // Calculate the average score across all the results in the window.
        val averageScores = calculateAverageScores(previousResults)

        // Sort the averaged results in descending score order.
        val (score, index) = requireNotNull(calculateHighScore(labels.size, averageScores))

        val topLabel = labels[index]

        var timeSinceLastMatch = currentTimeMs - previousTopLabelTime
        // After silence, or before any match, suppression does not apply.
        if (previousTopLabel == SILENCE_LABEL || previousTopLabelTime == Long.MIN_VALUE) {
            timeSinceLastMatch = Long.MAX_VALUE
        }

        val isNewFound =
            (score > detectionThreshold) && (timeSinceLastMatch > suppressionMs)

        // If we recognize a new command, set the latest one to this.
        if (isNewFound) {
            previousTopLabel = topLabel
            previousTopLabelTime = currentTimeMs
            previousTopLabelScore = score
            _previousAverageScores = averageScores
        }

        return RecognitionResult(topLabel, score, isNewFound)
    }

    /**
     * Calculate the average scores across all the results in the window.
     */
    internal fun calculateAverageScores(results: Collection<Pair<Long, FloatArray>>): FloatArray {
        val sampleCount = results.size
        val averageScores = FloatArray(labels.size)
        for ((_, scores) in results) {
            for (i in scores.indices) {
                // Each score is divided before summing. For example, 0.8 and 0.4 over two samples
                // give 0.4 + 0.2 = 0.6.
                averageScores[i] += scores[i] / sampleCount
            }
        }
        return averageScores
    }

    /** Selects the highest score from a set of averaged values */
    internal fun calculateHighScore(numLabels: Int, averageScores: FloatArray): ScoreComparable? {
        val sortedAverageScores = ArrayList<ScoreComparable>()
        for (i in 0 until numLabels) {
            sortedAverageScores.add(ScoreComparable(averageScores[i], i))
        }

        sortedAverageScores.sort()

        // The list is sorted descending, so the first entry is the highest. The stable sort keeps
        // the lower index on ties. Throws if there are no labels.
        return sortedAverageScores.first()
    }

    class ScoreComparable(val score: Float, val index: Int): Comparable<ScoreComparable> {
        override fun compareTo(other: ScoreComparable): Int {
            // The comparison is reversed so that sorting yields descending scores. NaN compares
            // equal to any score.
            return if (score > other.score) {
                -1
            } else if (score < other.score) {
                1
            } else {
                0
            }
        }

        /**
         * Allows destructuring as (score, index).
         */
        operator fun component1() = score

        operator fun component2() = index
    }

    data class RecognitionResult(val label: String, val score: Float, val isNewMatch: Boolean)
}
