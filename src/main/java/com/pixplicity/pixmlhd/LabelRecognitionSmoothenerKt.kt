/*
 * Adds a check for labels whose names begin with an underscore.
 */
@file:JvmName("LabelRecognitionSmoothenerKt")

package com.pixplicity.pixmlhd

fun LabelRecognitionSmoothener.RecognitionResult.isSpecialLabel(): Boolean {
    return label.startsWith("_")
}
