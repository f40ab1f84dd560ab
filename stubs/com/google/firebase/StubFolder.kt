// Part of the Firebase stand-ins (Firebase is not served): the one folder on this machine under
// which the Database and Storage stand-ins keep what is written and uploaded. The system property
// firebase.stub.dir names it.
package com.google.firebase

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

internal fun stubFolder(part: String): File =
        File(System.getProperty("firebase.stub.dir") ?: File(System.getProperty("java.io.tmpdir"), "firebase-stub").path, part)

/** Runs [work] now and hands its outcome on as a completed play-services Task. */
internal fun <T> stubTask(work: () -> T?): Task<T> = try {
    // Runs on the caller's thread; Firebase tasks complete asynchronously instead.
    Tasks.forResult(work())
} catch (e: Exception) {
    Tasks.forException(e)
}
