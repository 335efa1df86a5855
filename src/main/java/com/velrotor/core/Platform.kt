/*
 * Gives one Context-bound object for Android logging, app-private file storage and JSON parsing.
 * Every path is resolved under context.filesDir. loadString, delete and the two save methods split
 * a path at its first slash into a directory and a file name, and the save methods create that
 * directory first. parseJSON turns a JSON object into plain Kotlin maps and lists through the two
 * extension functions. It returns null instead of throwing on bad input.
 */
package com.velrotor.core

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.io.readText
import kotlin.io.walkTopDown

class Platform(private val context: Context) {
    val vlPlatform: String = "android"

    fun currentThreadIdentifier(): String {
        return Thread.currentThread().name
    }

    fun errorLog(message: String) {
        Log.e("kmm", message)
    }

    fun log(message: String) {
        Log.i("kmm", message)
    }

    fun loadString(sourcePath: String):String? {
        // substringBefore returns the whole string when there is no slash, so equality means no
        // directory part. For example, "cache/a.json" gives filesDir/cache/a.json, while "a.json"
        // gives filesDir/a.json.
        val dirName = sourcePath.substringBefore('/')
        val file = if (dirName != sourcePath) {
            val dir = File(context.filesDir, dirName)
            val fileName = sourcePath.substringAfter('/')
            File(dir, fileName)
        } else {
            File(context.filesDir, sourcePath)
        }
        // A missing file gives null rather than an exception.
        if (file.exists()) {
            return file.readText()
        }
        return null
    }

    fun delete(sourcePath: String) {
        val dirName = sourcePath.substringBefore('/')
        val file = if (dirName != sourcePath) {
            val dir = File(context.filesDir, dirName)
            val fileName = sourcePath.substringAfter('/')
            File(dir, fileName)
        } else {
            File(context.filesDir, sourcePath)
        }
        // The Boolean result is ignored, so deleting a missing file does nothing and reports
        // nothing.
        file.delete()
    }

    fun listFiles(sourcePath: String): List<String> {
        val content = mutableListOf<String>()
        val file = File(context.filesDir, sourcePath)
        if (file.isDirectory) {
            // maxDepth(1) plus the isFile check lists only the direct files, skipping
            // subdirectories and the root itself. A path that is not a directory yields an empty
            // list.
            file.walkTopDown().maxDepth(1).forEach {
                if (it.isFile) {
                    content.add(it.path.substringAfterLast('/'))
                }
            }
        }
        return content
    }

    fun saveString(sourcePath: String, content: String) {
        val dirName = sourcePath.substringBefore('/')
        val stream: FileOutputStream? = if (dirName != sourcePath) {
            val dir = File(context.filesDir, dirName)
            dir.mkdir()
            val fileName = sourcePath.substringAfter('/')
            val file = File(dir, fileName)
            file.outputStream()
        } else {
            // Top-level names go through openFileOutput in private mode, which replaces any
            // existing content.
            context.openFileOutput(sourcePath, Context.MODE_PRIVATE)
        }
        // use closes the stream even when the write throws.
        stream?.use {
            it.write(content.toByteArray())
        }
        stream?.close()
    }

    @Throws(IOException::class)
    fun saveBinary(sourcePath: String, data: ByteArray) {
        val dirName = sourcePath.substringBefore('/')
        val stream: FileOutputStream? = if (dirName != sourcePath) {
            val dir = File(context.filesDir, dirName)
            dir.mkdir()
            val fileName = sourcePath.substringAfter('/')
            val file = File(dir, fileName)
            file.outputStream()
        } else {
            context.openFileOutput(sourcePath, Context.MODE_PRIVATE)
        }
        stream?.use {
            it.write(data)
        }
        stream?.close()
    }

    fun absolutePath(sourcePath: String):String {
        // The path is appended unsplit, so fileExists works at any depth. isFile is false for
        // directories.
        return "${context.filesDir.absolutePath}/${sourcePath}"
    }

    fun fileExists(sourcePath: String): Boolean {
        return File(absolutePath(sourcePath)).isFile
    }

    fun parseJSON(json: String): Map<String, Any?>? {
        return try {
            // A malformed string, or a top-level array, raises JSONException and so yields null.
            JSONObject(json).toMap()
        } catch (err: JSONException) {
            null
        }
    }

    /**
     * Integers are widened from Int to Long so that callers see a single integer type. Nested
     * arrays and objects are converted recursively. JSON null entries are dropped, so
     * {"a":1,"b":null} becomes {a=1}, with 1 as a Long.
     */
    @Throws(JSONException::class)
    fun JSONObject.toMap(): Map<String, Any?> {
        val map = mutableMapOf<String, Any>()
        val keys = this.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            var value = this[key]
            if (value is JSONArray) {
                value = value.toList()
            } else if (value is JSONObject) {
                if (value != JSONObject.NULL) {
                    value = value.toMap()
                }
            } else if (value is Int) {
                value = value.toLong()
            }
            if (value != JSONObject.NULL) {
                map[key] = value
            }
        }
        return map
    }

    @Throws(JSONException::class)
    fun JSONArray.toList(): List<Any> {
        val list: MutableList<Any> = ArrayList()
        for (i in 0 until this.length()) {
            var value = this[i]
            if (value is JSONArray) {
                value = value.toList()
            } else if (value is JSONObject) {
                value = value.toMap()
            } else if (value is Int) {
                value = value.toLong()
            }
            list.add(value)
        }
        return list
    }
}
