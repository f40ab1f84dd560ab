/*
 * Checks that the launcher intent belongs to a HotwordApplication and opens MainActivity, and that
 * the first form shows a visible name field and an enabled continue button.
 */
package com.pixplicity.audiorecorder

import android.content.Intent
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartsTheNameForm() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is HotwordApplication)
        // The launch intent is resolved from the manifest, and its component must name
        // MainActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        // setup() runs create, start and resume, so the form is checked as the user first sees it.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        val name = activity.findViewById<TextInputEditText>(R.id.et_name)
        assertEquals(View.VISIBLE, name.visibility)
        assertTrue(activity.findViewById<View>(R.id.bt_continue).isEnabled)
    }
}
