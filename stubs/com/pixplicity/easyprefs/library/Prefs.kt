// Stand-in for the maker's Prefs library (not served): a small working replacement over
// SharedPreferences, with only the members this app calls.
package com.pixplicity.easyprefs.library

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object Prefs {

    private var prefs: SharedPreferences? = null

    private val preferences: SharedPreferences
        get() = prefs ?: throw IllegalStateException("Prefs is not built; call Prefs.Builder().build() first")

    fun getString(key: String, defValue: String?): String? = preferences.getString(key, defValue)

    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun getInt(key: String, defValue: Int): Int = preferences.getInt(key, defValue)

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun remove(key: String) = preferences.edit().remove(key).apply()

    class Builder {
        private var context: Context? = null
        private var mode = Context.MODE_PRIVATE
        private var prefsName: String? = null
        private var useDefault = false

        fun setContext(context: Context) = apply { this.context = context }

        fun setMode(mode: Int) = apply { this.mode = mode }

        fun setPrefsName(prefsName: String) = apply { this.prefsName = prefsName }

        fun setUseDefaultSharedPreference(useDefault: Boolean) = apply { this.useDefault = useDefault }

        fun build() {
            val context = this.context ?: throw IllegalStateException("Prefs.Builder needs a context")
            @Suppress("DEPRECATION")
            prefs = if (useDefault) {
                PreferenceManager.getDefaultSharedPreferences(context)
            } else {
                context.getSharedPreferences(prefsName ?: context.packageName, mode)
            }
        }
    }
}
