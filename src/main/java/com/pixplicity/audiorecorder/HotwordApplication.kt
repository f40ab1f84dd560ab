/*
 * Application entry point that sets up the EasyPrefs Prefs helper once per process, so later code
 * can use its static calls.
 */
package com.pixplicity.audiorecorder

import android.app.Application
import android.content.Context
import com.pixplicity.easyprefs.library.Prefs

class HotwordApplication : Application() {

    /**
     * Application.onCreate runs before any activity is created, so Prefs is already set up when
     * MainActivity reads stored values.
     */
    override fun onCreate() {
        super.onCreate()

        // PREFS
        Prefs.Builder()
                .setContext(this)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()
    }

}
