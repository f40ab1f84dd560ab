/*
 * Tests how AudioRecording is named and what submit does with an oversized file. Host.setUp gives
 * each test a fresh Host.firebase folder, where uploads and database entries would appear.
 */
package com.pixplicity.audiorecorder

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.pixplicity.audiorecorder.models.AudioRecording
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudioRecordingTest {

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun aNewRecordingIsNamedAfterItsSubjectWithARandomId() {
        val recording = AudioRecording(Host.app, "hey-tj", subjectName = "alice-x")

        // A new id is eight digits or capital letters. The file is named subject_id.pcm and sits
        // under pixplicity-16khz/<keyword>/, both in filesDir and remotely.
        assertTrue(recording.id, recording.id.matches(Regex("[0-9A-Z]{8}")))
        assertEquals("alice-x_${recording.id}.pcm", recording.filename)
        assertEquals(File(Host.app.filesDir, "pixplicity-16khz/hey-tj/${recording.filename}"), recording.localFile)
        assertEquals("pixplicity-16khz/hey-tj/${recording.filename}", recording.remotePath)
    }

    @Test
    fun aGivenFileNameGivesSubjectAndId() {
        val recording = AudioRecording(Host.app, "hi", "hi", "bob-y_AB\$2.pcm")
        // The subject is the part before the underscore. The local file keeps the given name under
        // filesDir/hi, while the id and the remote path carry 0 where the name has $.
        assertEquals("bob-y", recording.subjectName)
        assertEquals("AB02", recording.id)
        assertEquals(File(Host.app.filesDir, "hi/bob-y_AB\$2.pcm"), recording.localFile)
        assertEquals("pixplicity-16khz/hi/bob-y_AB02.pcm", recording.remotePath)

        // A name without an underscore gives the id undefined.
        assertEquals("undefined", AudioRecording(Host.app, "hi", null, "nameless").id)
    }

    @Test
    fun anOversizedFileIsDroppedWithoutUpload() {
        val recording = AudioRecording(Host.app, "hi", null, "carol_BIG.pcm")
        // At 512001 bytes, submit must drop the file: both callbacks still fire, the local file is
        // deleted, and nothing reaches storage or the database.
        recording.localFile.writeBytes(ByteArray(512001))
        val events = mutableListOf<String>()
        runBlocking {
            recording.submit(FirebaseDatabase.getInstance().reference, FirebaseStorage.getInstance().reference, null,
                    object : AudioRecording.Callback() {
                        override fun onFileAccepted() { events += "accepted" }
                        override fun onUploadSuccess() { events += "uploaded" }
                    })
        }
        Host.idle()

        assertEquals(listOf("accepted", "uploaded"), events)
        assertFalse(recording.localFile.exists())
        assertFalse(File(Host.firebase, "storage").exists())
        assertFalse(File(Host.firebase, "database").exists())
    }
}
