package com.pixplicity.pixmlhd

class HotwordDetectorSmoothenerDecorator(
    private val hotwordDetector: IDetector,
    private val labelRecognitionSmoothener: LabelRecognitionSmoothener,
    private val targetLabel: String
): IDetector {

    override val sampleDurationInMs
        get() = hotwordDetector.sampleDurationInMs

    override fun writeAudio(input: ShortArray) {
        hotwordDetector.writeAudio(input)
    }

    override fun writeAudio(input: FloatArray) {
        hotwordDetector.writeAudio(input)
    }

    override val detectionSample
        get() = hotwordDetector.detectionSample

    override fun detect(labelIndex: Int): Float {
        // The copy is needed because the wrapped detector may reuse its score array, and the
        // smoothener keeps each array it is passed in its averaging window.
        val results = labelRecognitionSmoothener.processResultsAndGetMatch(hotwordDetector.detect().copyOf(), System.currentTimeMillis())

        // labelIndex is not used. A score is reported only for a new match of targetLabel,
        // otherwise 0.
        return if (results.label == targetLabel && results.isNewMatch) {
            results.score
        } else {
            0f
        }
    }

    /**
     * detect returns an array with the confidence of the label at that index
     */
    override fun detect(): FloatArray = calculateWithSmoothening(hotwordDetector.detect().copyOf())


    /**
     * calculates with smoothening, it will return the smoothened results
     * in the same size of the array as passed in
     *
     * The smoothened array is dependent on the previous results
     */
    private fun calculateWithSmoothening(newResults: FloatArray): FloatArray {
        // The match result is discarded. The returned averages change only when a new match is
        // found.
        labelRecognitionSmoothener.processResultsAndGetMatch(newResults, System.currentTimeMillis())
        return labelRecognitionSmoothener.previousAverageScores
    }

}
