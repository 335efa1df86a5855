package com.velrotor.core.util

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every access to map goes through mutex, so callers suspend instead of blocking a thread while
 * waiting.
 */
class ConcurrentMutableMap<K, V> {

    private val map = mutableMapOf<K, V>()
    private val mutex = Mutex()

    suspend fun size(): Int = mutex.withLock {
        map.size
    }

    suspend fun contains(key: K): Boolean = mutex.withLock {
        map.containsKey(key)
    }

    suspend operator fun get(key: K): V? = mutex.withLock {
        map[key]
    }

    suspend fun put(key: K, value: V) = mutex.withLock {
        map[key] = value
    }

    suspend fun containsOrSet(key: K, value: V): Boolean = mutex.withLock {
        val contains = map.containsKey(key)
        if (!contains) {
            map[key] = value
        }
        contains
    }

    /**
     * Returns true if key was already present, leaving its value untouched; valueGenerator runs
     * only for an absent key, under the lock. A key mapped to null counts as present.
     */
    suspend fun containsOrSet(key: K, valueGenerator: () -> V): Boolean = mutex.withLock {
        val contains = map.containsKey(key)
        if (!contains) {
            map[key] = valueGenerator()
        }
        contains
    }

    /**
     * Returns the previous value, or null if key was absent or held null.
     */
    suspend fun getAndSet(key: K, value: V): V? = mutex.withLock {
        map[key].also {
            map[key] = value
        }
    }

    suspend fun remove(key: K): V? = mutex.withLock {
        map.remove(key)
    }

    suspend fun clear() = mutex.withLock {
        map.clear()
    }

    /**
     * Runs an [action] while holding a mutex, giving access holding a mutex on the underlying map.
     * Ensures consistency in case of multiple operations not easily done with the rest of this class.
     *
     * [action] should avoid leaking a reference to the underlying map, or risk something modifying it at a bad time.
     */
    suspend fun <T> withMap(action: (MutableMap<K, V>) -> T): T = mutex.withLock {
        action(map)
    }
}
