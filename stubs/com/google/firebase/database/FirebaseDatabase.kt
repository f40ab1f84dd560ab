// Stand-in for the Firebase Realtime Database (not served): a small working replacement that keeps
// each value as a file under stubFolder("database"), one folder a node, and really removes it.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.firebase.stubFolder
import com.google.firebase.stubTask
import java.io.File

class FirebaseDatabase private constructor() {

    val reference: DatabaseReference
        get() = DatabaseReference("")

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

class DatabaseReference internal constructor(private val path: String) {

    private val file: File
        get() = File(stubFolder("database"), path)

    fun child(pathString: String): DatabaseReference =
            DatabaseReference(if (path.isEmpty()) pathString else "$path/$pathString")

    /** Writes the value's text at this node; a null value removes the node. */
    fun setValue(value: Any?): Task<Void> = stubTask {
        if (value == null) {
            file.deleteRecursively()
        } else {
            file.parentFile?.mkdirs()
            // Stores only the value's toString text, whereas Firebase maps lists, maps and objects
            // to child nodes.
            file.writeText(value.toString())
        }
        null
    }

    fun removeValue(): Task<Void> = stubTask {
        file.deleteRecursively()
        null
    }

    override fun toString() = "DatabaseReference($path)"
}
