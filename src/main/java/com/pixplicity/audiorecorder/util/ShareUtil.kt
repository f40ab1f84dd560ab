/*
 * Builds and launches a feedback email. versionString reads the installed app's version for the
 * body. sendEmail fills a mailto intent with the recipient, a subject and a body made of the app
 * name, version and device details, then starts it. If no mail app is available, it shows a toast
 * instead.
 */
package com.pixplicity.audiorecorder.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.pixplicity.audiorecorder.R

object ShareUtil {

    private const val FEEDBACK_EMAIL = "feedback@recorder.example"

    /**
     * Returns the formatted version name and code, or null after logging when the package manager
     * cannot find the app's own package.
     */
    private fun versionString(context: Context): String? {
        try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            return context.getString(R.string.version, info.versionName, info.versionCode)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("ShareUtils", "Package not found", e)
        }

        return null
    }

    fun sendEmail(context: Context) {
        // SENDTO with a mailto URI matches only apps that handle mail; the address is also put in
        // EXTRA_EMAIL.
        val mailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", FEEDBACK_EMAIL, null))
        mailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(FEEDBACK_EMAIL))
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject, context.getString(R.string.app_name)))
        val body = context.getString(R.string.feedback_body,
                context.getString(R.string.app_name),
                versionString(context),
                Build.MANUFACTURER + " " + Build.MODEL,
                Build.VERSION.RELEASE)
        mailIntent.putExtra(Intent.EXTRA_TEXT, body)
        // Lets the intent start from a context that is not an Activity.
        mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(mailIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.error_no_activity, Toast.LENGTH_LONG).show()
        }

    }
}
