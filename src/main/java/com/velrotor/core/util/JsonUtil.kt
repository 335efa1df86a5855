/*
 * Turns decoded Kotlin values into kotlinx.serialization JSON trees and encodes maps as JSON text.
 * anyToJsonElementOrNull dispatches on runtime type and recurses through the map and list helpers.
 * Unsupported values and non-String keys are logged via Core.errorLog and skipped, not thrown.
 */
package com.velrotor.core.util

import com.velrotor.core.Core
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object JsonUtil {
  fun encodeMap(map: Map<String, Any?, >): String = Json.encodeToString(mapToJsonObject(map))

  fun mapToJsonObject(map: Map<String, Any?>): JsonObject {
    val result = mutableMapOf<String, JsonElement>()
    // Only unsupported values return null here, and their key is dropped; a Kotlin null becomes
    // JsonNull and is kept.
    map.forEach { (key, value) -> anyToJsonElementOrNull(value)?.let { result[key] = it } }
    return JsonObject(result)
  }

  fun erasedMapToJsonObject(map: Map<*, *>): JsonObject {
    val result = mutableMapOf<String, JsonElement>()
    map.forEach { (key, value) -> when (key) {
      is String -> anyToJsonElementOrNull(value)?.let { result[key] = it }
      else -> Core.errorLog("Skipping unsupported object key type ${key?.let{ it::class.simpleName }?:"<null>"} for JSON encoding ($key).")
    }}
    return JsonObject(result)
  }

  /**
   * Skipped items shrink the array, so later elements shift to lower indices.
   */
  fun listToJsonArray(list: List<Any?>): JsonArray = JsonArray(list.mapNotNull { anyToJsonElementOrNull(it) })

  fun anyToJsonElementOrNull(any: Any?): JsonElement? = when (any) {
    null -> JsonNull
    is String -> JsonPrimitive(any)
    is Number -> JsonPrimitive(any)
    is Boolean -> JsonPrimitive(any)
    is Map<*, *> -> erasedMapToJsonObject(any)
    is List<*> -> listToJsonArray(any)
    else -> {
      Core.errorLog("Skipping unsupported type ${any::class.simpleName} for JSON encoding ($any).")
      null
    }
  }
}
