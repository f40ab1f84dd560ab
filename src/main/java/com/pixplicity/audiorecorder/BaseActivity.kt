/*
 * Common base for the app's activities; it currently only forwards onCreate to AppCompatActivity.
 */
package com.pixplicity.audiorecorder

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

}
