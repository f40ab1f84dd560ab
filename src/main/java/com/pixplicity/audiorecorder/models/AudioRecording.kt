/*
 * Records audio bytes into a local PCM file under the app's files directory and submits it to
 * Firebase. The constructor either generates a unique file name and id or parses them from a given
 * name. open() creates the output stream, write() appends and counts bytes, and submit() closes
 * the stream, checks the size, stores the user's uid in the database, uploads the file and finally
 * records its remote path. An optional semaphore permit is taken at the start of submit() and
 * released once on each exit path, while Callback reports each stage.
 */
package com.pixplicity.audiorecorder.models

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.storage.StorageReference
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Random
import java.util.concurrent.Semaphore
import kotlinx.coroutines.delay

class AudioRecording(context: Context,
                     var keyword: String,
                     var localPath: String? = null,
                     var filename: String? = null,
                     var subjectName: String = "anonymous") {

    /**
     * Every method is an empty default, so a subclass overrides only the stages it cares about.
     */
    open class Callback {

        /**
         * When the audio has been accepted (length confirmed).
         */
        open fun onFileAccepted() {
        }

        /**
         * When the audio is considered too short, or is otherwise invalid.
         */
        open fun onFileInvalid() {
        }

        /**
         * When the database entry has been created.
         */
        open fun onSubmissionSuccess() {
        }

        /**
         * When the database entry could not be created.
         */
        open fun onSubmissionFailure() {
        }

        /**
         * When the PCM file has been uploaded.
         */
        open fun onUploadSuccess() {
        }

        /**
         * When PCM file upload failed.
         */
        open fun onUploadFailure() {
        }
    }

    lateinit var id: String
    lateinit var localFile: File
    lateinit var remotePath: String
    var uploadUri: Uri? = null
    val rand = Random()
    private var audioFileBytes: Long = 0
    private var audioFileStream: FileOutputStream? = null

    init {
        // Without an explicit path, files go into a subdirectory named after the keyword,
        // mirroring the remote layout.
        if (localPath == null) {
            localPath = ROOT_FIREBASE_STORAGE_DIRECTORY + "/" + keyword
        }
        val tempDir = File(context.filesDir, localPath!!)
        tempDir.mkdirs()
        if (filename == null) {
            // Automatically generate a file name
            var promisedFile: File
            // Draws new 8-character ids until no local file with that name exists; remotePath is
            // rebuilt each pass so it always matches the final filename.
            do {
                id = getRandomString(8)
                filename = "${subjectName}_$id" + ".pcm"
                remotePath = ROOT_FIREBASE_STORAGE_DIRECTORY + "/" + keyword + "/" + filename
                promisedFile = File(tempDir, filename)
            } while (promisedFile.exists())
        } else {
            // Attempt to parse a subject name and recording ID from the given filename
            val parts = filename!!.split("_", ".")
            if (parts.size > 1) {
                subjectName = parts[0]
                id = parts[1].replace("$", "0")
            } else {
                id = "undefined"
            }
            remotePath =
                ROOT_FIREBASE_STORAGE_DIRECTORY + "/" + keyword + "/" + filename!!.replace("$", "0")
        }
        // The local file keeps the given name as is, while id and remotePath have "$" replaced by
        // "0".
        localFile = File(tempDir, filename)
    }

    fun open() {
        audioFileStream = FileOutputStream(localFile)
    }

    /**
     * Does nothing unless a stream is open, so a file that was never opened or has already been
     * submitted is kept.
     */
    fun discard() {
        if (audioFileStream != null) {
            audioFileStream!!.close()
            audioFileStream = null
            localFile.delete()
        }
    }

    private fun getRandomString(length: Int): String {
        val rand = Random()
        val sb = StringBuilder(length)

        for (i in 0 until length) {
            sb.append(ALLOWED_CHARACTERS[rand.nextInt(ALLOWED_CHARACTERS.length)])
        }

        return sb.toString()
    }

    /**
     * Note that submit() is a coroutine.
     * Closes the recording, writes its database entry and uploads the PCM file.
     *
     * @param dbRef root of the database entries
     */
    suspend fun submit(dbRef: DatabaseReference,
                       storageRef: StorageReference,
                       semaphore: Semaphore? = null,
                       callback: Callback? = null) {

        // Wait for a permit, and hold it until the submission has finished
        semaphore?.acquire()

        // The minimum-size check runs only when this object is still recording; the stream is
        // closed before the size is judged.
        audioFileStream?.run {
            delay(400)
            close()
            audioFileStream = null
            // For example a 4000-byte recording is below 8192, so it is deleted, reported as
            // invalid and failed, and the permit is released.
            if (audioFileBytes < MIN_FILE_SIZE) {
                localFile.delete()
                callback?.onFileInvalid()
                callback?.onSubmissionFailure()
                callback?.onUploadFailure()
                semaphore?.release()
                return
            }
        }

        callback?.onFileAccepted()

        // A recording built from an existing file without open() has no byte count, so the size
        // comes from the file on disk.
        if (audioFileBytes == 0L) {
            audioFileBytes = localFile.length()
        }
        // A file over 512000 bytes is deleted and reported through the success callbacks without
        // any database write or upload.
        if (audioFileBytes > MAX_FILE_SIZE) {
            localFile.delete()
            callback?.onSubmissionSuccess()
            callback?.onUploadSuccess()
            semaphore?.release()
            return
        }

        Log.d(TAG, "Submitting $this")

        // Write new database entry
        val currentUser = FirebaseAuth.getInstance().uid
        // The entry lives at keyword/subjectName/id; "uid" is written first and "file_pcm" only
        // after the upload succeeds.
        val queryRef = dbRef.child(keyword)
                .child(subjectName)
                .child(id)
        val entryRef = queryRef.child("uid")
        entryRef.setValue(currentUser)
                .addOnSuccessListener {

                    // Once the queryRef is successfully written,
                    // try uploading
                    callback?.onSubmissionSuccess()

                    val fileUri = Uri.fromFile(localFile)
                    val uploadTask = storageRef
                            .child(remotePath)
                            .putFile(fileUri)
                    uploadTask.addOnSuccessListener {

                        // Once uploaded, update the queryRef with
                        // the remote file location
                        uploadUri = it.uploadSessionUri
                        Log.d(TAG, "Uploaded $remotePath to $uploadUri")
                        val pcmEntryRef = queryRef.child("file_pcm")
                        // A failure of this write is only logged; the local file is still deleted
                        // and upload success still reported.
                        pcmEntryRef.setValue(remotePath)
                                .addOnFailureListener {
                                    Log.e(TAG, "Failed writing entry", it)
                                }
                        localFile.delete()
                        callback?.onUploadSuccess()
                        semaphore?.release()

                    }.addOnFailureListener {
                        Log.e(TAG, "Upload of $remotePath failed", it)
                        callback?.onUploadFailure()
                        semaphore?.release()
                    }

                }
                .addOnFailureListener {
                    Log.e(TAG, "Failed writing entry", it)
                    callback?.onSubmissionFailure()
                    callback?.onUploadFailure()
                    semaphore?.release()
                }
    }

    /**
     * Bytes are counted only after a successful write, so data passed while no stream is open, or
     * a write that throws IOException, leaves the count unchanged.
     */
    fun write(data: ByteArray) {
        try {
            audioFileStream?.run {
                write(data)
                audioFileBytes += data.size
            }
        } catch (e: IOException) {
            Log.e(TAG, "failed writing stream", e)
        }
    }

    override fun toString(): String {
        return "AudioRecording(keyword='$keyword', id='$id', localFile=$localFile, filename='$filename', remotePath='$remotePath', uploadUri=$uploadUri)"
    }

    companion object {
        internal var TAG: String = AudioRecording::class.java.simpleName
        /**
         * Both limits are in bytes.
         */
        private const val MIN_FILE_SIZE: Long = 8192
        private const val MAX_FILE_SIZE: Long = 512000
        private const val DEBUG_TEST_POOR_CONNECTIVITY = true
        private const val ALLOWED_CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        const val ROOT_FIREBASE_STORAGE_DIRECTORY = "pixplicity-16khz"
    }

}
