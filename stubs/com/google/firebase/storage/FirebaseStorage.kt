// Stand-in for Firebase Storage (not served): a small working replacement that keeps each uploaded
// object as a file under stubFolder("storage"), and fails on a missing object as the service does.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.stubFolder
import com.google.firebase.stubTask
import java.io.File
import java.io.FileNotFoundException

class FirebaseStorage private constructor() {

    val reference: StorageReference
        get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(private val path: String) {

    private val file: File
        get() = File(stubFolder("storage"), path)

    fun child(pathString: String): StorageReference =
            StorageReference(if (path.isEmpty()) pathString else "$path/$pathString")

    /** Uploads the local file at [uri] to this object. */
    fun putFile(uri: Uri): Task<UploadTask.TaskSnapshot> = stubTask {
        val source = File(uri.path ?: throw FileNotFoundException("No file at $uri"))
        source.copyTo(file, overwrite = true)
        // Gives the stored file's URI, not Firebase's resumable upload session URI.
        UploadTask.TaskSnapshot(Uri.fromFile(file))
    }

    fun delete(): Task<Void> = stubTask {
        if (!file.isFile || !file.delete()) {
            // Firebase fails here with a StorageException (object not found), not a
            // FileNotFoundException.
            throw FileNotFoundException("Object does not exist at location: $path")
        }
        null
    }

    override fun toString() = "StorageReference($path)"
}

class UploadTask private constructor() {
    class TaskSnapshot internal constructor(val uploadSessionUri: Uri?)
}
