/*
 * Holds a word and a display label, which defaults to the word.
 */
package com.pixplicity.audiorecorder.models

class Word(val word: String, val label: String = word)
