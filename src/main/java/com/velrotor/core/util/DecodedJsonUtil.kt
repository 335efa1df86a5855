package com.velrotor.core.util

/**
 * Provides utility functions for validating and parsing decoded JSON as native Kotlin way.
 */
object DecodedJsonUtil {
  /**
   * Thrown by every expect and parse function here when a decoded value has the wrong type.
   */
  class DecodedJsonException(message: String) : Exception(message)

  /**
   * Only the outer container type is checked; the items are not, so element checks are left to the
   * item parsers.
   */
  fun expectList(any: Any?): List<Any?> = any as? List<Any?> ?: jsonTypeError("array (list)", any)

  /**
   * Null comes back as null; any other value that is not a list throws.
   */
  fun expectNullableList(any: Any?): List<Any?>? = any as? List<Any?> ?: if (any == null) null else jsonTypeError("array (list) or null", any)

  /**
   * Keys are not checked, so a map whose keys are not String still passes this cast.
   */
  @Suppress("UNCHECKED_CAST")
  fun expectMap(any: Any?): Map<String, Any?> = any as? Map<String, Any?> ?: jsonTypeError("object (map)", any)

  @Suppress("UNCHECKED_CAST")
  fun expectNullableMap(any: Any?): Map<String, Any?>? = any as? Map<String, Any?> ?: if (any == null) null else jsonTypeError("object (map) or null", any)

  fun expectString(any: Any?): String = any as? String ?: jsonTypeError("string", any)

  fun expectNullableString(any: Any?): String? = any as? String ?: if (any == null) null else jsonTypeError("string or null", any)

  /**
   * Only a Long is accepted, so an Int or Double throws even when its value would fit.
   */
  fun expectLong(any: Any?): Long = if (any is Long) any else jsonTypeError("number (long)", any)

  fun expectNullableLong(any: Any?): Long? = any as? Long ?: if (any == null) null else jsonTypeError("number (long) or null", any)

  fun expectBoolean(any: Any?): Boolean = if (any is Boolean) any else jsonTypeError("boolean", any)

  fun expectNullableBoolean(any: Any?): Boolean? = any as? Boolean ?: if (any == null) null else jsonTypeError("boolean or null", any)

  /**
   * Items are parsed in order, and the first item that fails aborts the whole list, so no partial
   * result is returned.
   */
  fun <T> parseList(any: Any?, itemParser: (Any?) -> T): List<T> {
    val anyList = expectList(any)
    val result = ArrayList<T>(anyList.size)
    anyList.forEach { result.add(itemParser(it)) }
    return result
  }

  /**
   * Parses a list of [Map] items.
   */
  fun <T> parseListOfMaps(any: Any?): List<Map<String, Any?>> = parseList(any, DecodedJsonUtil::expectMap)

  /**
   * Parses a list of [Map] items using given closure for the parsing of the item itself.
   */
  fun <T> parseListOfMaps(any: Any?, mapParser: (Map<String, Any?>) -> T): List<T> = parseList(any) { mapParser(expectMap(it)) }

  /**
   * Parses a list of [String] items.
   */
  fun parseListOfStrings(any: Any?): List<String> = parseList(any, DecodedJsonUtil::expectString)

  /**
   * Parses a list of [String] items using given closure for the parsing of the item itself.
   */
  fun <T> parseListOfStrings(any: Any?, stringParser: (String) -> T): List<T> = parseList(any) { stringParser(expectString(it)) }

  /**
   * Parses a list of [Long] items.
   */
  fun parseListOfLongs(any: Any?): List<Long> = parseList(any, DecodedJsonUtil::expectLong)

  /**
   * Parses a list of [Long] items using given closure for the parsing of the item itself.
   */
  fun <T> parseListOfLongs(any: Any?, longParser: (Long) -> T): List<T> = parseList(any) { longParser(expectLong(it)) }

  /**
   * Parses a list of [Boolean] items.
   */
  fun parseListOfBooleans(any: Any?): List<Boolean> = parseList(any, DecodedJsonUtil::expectBoolean)

  /**
   * Parses a list of [Boolean] items using given closure for the parsing of the item itself.
   */
  fun <T> parseListOfBooleans(any: Any?, booleanParser: (Boolean) -> T): List<T> = parseList(any) { booleanParser(expectBoolean(it)) }

  private fun jsonTypeError(expectedJSONType: String, any: Any?): Nothing {
    // The message names only the runtime class, not the value, and shows "<null>" for null.
    val className = any?.let { it::class.simpleName } ?: "<null>"
    throwException("Expected JSON $expectedJSONType. Got $className.")
  }

  fun throwException(message: String): Nothing = throw DecodedJsonException(message)
}
