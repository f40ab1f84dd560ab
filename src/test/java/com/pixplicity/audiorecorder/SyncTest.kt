/*
 * Robolectric tests of the sync that RecordActivity runs on entering. Recordings left in filesDir
 * are uploaded and removed, failures offer a retry, and at most four uploads run at a time. setUp
 * leaves two 9000-byte recordings, one in a keyword folder directly under filesDir and one under
 * pixplicity-16khz/hi, plus an empty keyword folder. Uploaded bytes and database entries are read
 * back from Host.firebase.
 */
package com.pixplicity.audiorecorder

import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    private var controller: ActivityController<RecordActivity>? = null
    private val keywordFile get() = File(Host.app.filesDir, "hey-tj/alice-x_ABCD1234.pcm")
    private val storedFile get() = File(Host.app.filesDir, "pixplicity-16khz/hi/bob-y_EFGH5678.pcm")

    @Before
    fun setUp() {
        Host.setUp()
        keywordFile.parentFile!!.mkdirs()
        keywordFile.writeBytes(ByteArray(9000) { 1 })
        storedFile.parentFile!!.mkdirs()
        storedFile.writeBytes(ByteArray(9000) { 2 })
        File(Host.app.filesDir, "empty-kw").mkdirs()
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun uploaded(path: String) = File(Host.firebase, "storage/pixplicity-16khz/$path")

    @Test
    fun leftOverRecordingsAreUploadedOnEntering() {
        controller = Host.startRecording(waitForSync = false)
        val activity = controller!!.get()
        Host.waitUntil { !keywordFile.exists() && !storedFile.exists() }
        Host.waitUntil { activity.findViewById<View>(R.id.vg_sync).visibility == View.GONE }

        // The bytes of ones and twos show that each file went to its own path. Both end up under
        // pixplicity-16khz/<keyword>/, whichever local folder they started in.
        assertTrue(uploaded("hey-tj/alice-x_ABCD1234.pcm").readBytes().all { it == 1.toByte() })
        assertTrue(uploaded("hi/bob-y_EFGH5678.pcm").readBytes().all { it == 2.toByte() })
        // The database path splits the file name at its underscore into the subject bob-y and the
        // id EFGH5678.
        assertEquals("pixplicity-16khz/hi/bob-y_EFGH5678.pcm",
                File(Host.firebase, "database/keywords/hi/bob-y/EFGH5678/file_pcm").readText())
        assertTrue(File(Host.firebase, "database/keywords/hey-tj/alice-x/ABCD1234/uid").isFile)
        // Folders left empty are deleted during sync.
        assertFalse(File(Host.app.filesDir, "empty-kw").exists())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vg_sync).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vg_record).visibility)
    }

    @Test
    fun aFailedUploadOffersRetry() {
        // The storage path of one recording is taken by a folder, so its upload fails
        val blocker = File(uploaded("hi/bob-y_EFGH5678.pcm"), "taken")
        blocker.mkdirs()
        controller = Host.startRecording(waitForSync = false)
        val activity = controller!!.get()
        val retry = activity.findViewById<View>(R.id.bt_sync_retry)
        Host.waitUntil { retry.visibility == View.VISIBLE }

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vg_sync).visibility)
        // The text reports one failure while the other recording has already gone up, and the
        // failed file stays local for the retry.
        assertEquals(Host.app.getString(R.string.synchronizing_failed, 1),
                activity.findViewById<TextView>(R.id.tv_syncing).text.toString())
        assertFalse(keywordFile.exists())
        assertTrue(storedFile.exists())

        // Removing the folder lets the retry upload the remaining file.
        blocker.parentFile!!.deleteRecursively()
        retry.performClick()
        Host.waitUntil { !storedFile.exists() }
        Host.waitUntil { activity.findViewById<View>(R.id.vg_sync).visibility == View.GONE }
        assertTrue(uploaded("hi/bob-y_EFGH5678.pcm").isFile)
    }

    @Test
    fun atMostFourRecordingsUploadAtOnce() {
        // Counts database entries by their uid files.
        fun entries() = File(Host.firebase, "database/keywords").walk().count { it.name == "uid" }
        controller = Host.startRecording()
        (1..6).forEach { File(storedFile.parentFile, "dave_ID$it.pcm").writeBytes(ByteArray(9000)) }
        // As the retry button does; uploads report back on the main looper, which stands still
        controller!!.get().doSync()
        Thread.sleep(1000)
        // The count is two entries from the first sync plus four new uploads. The other two
        // uploads wait, because finished uploads cannot report back while the main looper is not
        // run.
        assertEquals(2 + 4, entries())

        // Once the looper runs, the last two go up as well, giving 2 + 6.
        Host.awaitSync(controller!!.get())
        assertEquals(2 + 6, entries())
    }
}
