package com.pixplicity.audiorecorder.util

/**
 * Byte helpers for 16-bit PCM audio.
 */
object ByteUtil {

    /**
     * Joins the high and low byte of one sample; with little-endian PCM the high byte is the second.
     */
    fun toShort(high: Byte, low: Byte): Short = ((high.toInt() shl 8) or (low.toInt() and 0xFF)).toShort()
}
