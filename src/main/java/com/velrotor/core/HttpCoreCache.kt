/*
 * Caches text content per URL in platform string storage and keeps an index recording when each
 * entry was stored. The constructor reads the index saved under "DiskCache". addContent writes the
 * content, records its entry and rewrites the whole index. getContent returns stored content only
 * while it is younger than the caller's cutoff.
 */
package com.velrotor.core

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.security.MessageDigest
import kotlin.time.DurationUnit

class HttpCoreCache {
    private val platform: Platform by lazy {Core.getInstance().platform}

    data class CacheEntry(val timestamp: Instant, val key: String, val path: String)

    private var cache: MutableMap<String, CacheEntry> = mutableMapOf()

    init {
        importDiskCacheMeta()
    }

    fun importDiskCacheMeta() {
        // Each index line is "timestamp,key,path". The limit of 3 keeps any later commas inside
        // the path. Lines with fewer fields, such as the empty one after the final newline, are
        // skipped.
        platform.loadString("DiskCache")?.let { metas: String ->
            metas.split('\n').forEach { meta: String ->
                val parts = meta.split(',', limit = 3)
                if(parts.size == 3) {
                    try {
                        val timestamp = Instant.parse(parts[0])
                        val key = parts[1]
                        cache[key] = CacheEntry(timestamp, key, parts[2])
                    } catch (e: Exception) {
                        // skip entries that cannot be read
                    }
                }
            }
        }
    }

    fun updateDiskCacheMeta() {
        var metas = ""
        cache.forEach { (key, entry) ->
            metas += "${entry.timestamp},${entry.key},${entry.path}\n"
        }
        platform.saveString("DiskCache", metas)
    }

    // The SHA-256 of the URL in hex, so different URLs get different entries and files
    private fun cacheKey(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

    fun addContent(url: String, content: String) {
        val key = cacheKey(url)
        // The key is already hex, so the storage name is "cache" followed by 64 hex characters.
        val path = "cache$key"
        val now = Clock.System.now()
        platform.saveString(path, content)
        cache[key] = CacheEntry(now, key, path)
        updateDiskCacheMeta()
    }

    fun getContent(url: String, cutoff: Long): String? {
        val key = cacheKey(url)
        if (cache.containsKey(key)) {
            val entry = cache[key]!!
            val now = Clock.System.now()
            val duration = now - entry.timestamp
            // Age is measured from the stored time. With a cutoff of 60, an entry stored 30
            // seconds ago is loaded, while one stored 60 or more seconds ago gives null. A stored
            // time in the future also gives null.
            if (duration.toInt(DurationUnit.SECONDS) < 0) {
                return null
            } else if (duration.inWholeSeconds < cutoff) {
                return platform.loadString(entry.path)
            }
        }
        return null
    }
}
