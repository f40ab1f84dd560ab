package com.pixplicity.pixmlhd

interface IDetector {

    val sampleDurationInMs: Int

    fun writeAudio(input: ShortArray)

    fun writeAudio(input: FloatArray)

    /**
     * Raw audio bytes of the window most recently scored by detect.
     */
    val detectionSample: ByteArray

    fun detect(labelIndex: Int): Float

    /**
     * detect returns an array with the confidence of the label at that index
     */
    fun detect(): FloatArray
}
