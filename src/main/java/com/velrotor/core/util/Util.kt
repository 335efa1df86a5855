/*
 * Holds map shorthands and wrappers that turn a thrown Exception into a null result, one of them
 * logging the stack trace first.
 */
package com.velrotor.core.util

import com.velrotor.core.Core

suspend inline fun <K, V> ConcurrentMutableMap<K, V>.set(key: K, value: V) {
    put(key, value)
}

fun <K, V> concurrentMutableMapOf() = ConcurrentMutableMap<K, V>()

fun <T> catchToNull(block: () -> T?): T? = try {
    block()
} catch (e: Exception) {
    null
}

fun <T> catchErrorLogToNull(block: () -> T?): T? = try {
    block()
} catch (e: Exception) {
    Core.errorLog(e.stackTraceToString())
    null
}

/**
 * Copies only the entries with non-null values into a new map, so {a=1, b=null} becomes {a=1}.
 */
fun <K : Any, V : Any> Map<K, V?>.filterNotNullValues(): Map<K, V> {
    val destination = mutableMapOf<K, V>()
    for (element in this) {
        if (element.value != null) {
            destination[element.key] = element.value!!
        }
    }
    return destination
}
