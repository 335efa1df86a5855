/*
 * Extensions that convert org.json trees into Kotlin maps and lists, recursing into nested objects
 * and arrays.
 */
@file:JvmName("VLFirebaseMessagingServiceKt")

package com.velrotor.hybrid.push

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith {
    // JSON null comes back as the JSONObject.NULL sentinel, not Kotlin null, and is kept as is.
    when (val value = this[it]) {
        is JSONObject -> value.toMap()
        is JSONArray -> value.toList()
        else -> value
    }
}

@Throws(JSONException::class)
fun JSONArray.toList(): List<Any?> {
    val list = mutableListOf<Any?>()
    for (index in 0 until this.length()) {
        when (val value = this[index]) {
            is JSONObject -> list.add(value.toMap())
            is JSONArray -> list.add(value.toList())
            else -> list.add(value)
        }
    }
    return list
}
