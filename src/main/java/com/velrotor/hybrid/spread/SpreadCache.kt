/*
 * Keeps decoded spreads in an LruCache sized in bytes and as JPEG files named by the key's hash in
 * a cache folder. After each write the folder is trimmed to its size, keeping the newest files. A
 * set of soft references holds mutable bitmaps that a decode may draw into, and a bitmap leaves
 * the set when handed out. Disk and pool methods synchronize on the instance, and close stops all
 * disk use for good.
 */
package com.velrotor.hybrid.spread

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.SoftReference
import kotlin.math.roundToInt

/**
 * The page viewer's bitmaps: decoded spreads kept in memory (a share of the app's memory) and as
 * JPEG files in a folder of the app's cache, and a pool of page bitmaps that decoding may reuse.
 */
class SpreadCache(private val params: ImageCacheParams) {

    /**
     * The sizes are read when SpreadCache is constructed, so the setters must run first; the
     * defaults are 4 MiB of memory, 10 MiB of disk and JPEG quality 70.
     */
    class ImageCacheParams(context: Context, diskCacheDirectoryName: String) {
        internal val diskCacheDirectory = File(context.cacheDir, diskCacheDirectoryName)
        internal var memoryBytes = 4 * 1024 * 1024
        internal var diskBytes = 10 * 1024 * 1024
        internal var quality = 70

        fun setMemCacheSizePercent(percent: Float) {
            // A share of the heap limit: 0.25 with a 256 MiB maximum gives 67,108,864 bytes.
            memoryBytes = (percent * Runtime.getRuntime().maxMemory()).roundToInt()
        }

        fun setDiskCacheSize(size: Int) {
            diskBytes = size
        }

        fun setCompressQuality(quality: Int) {
            this.quality = quality
        }
    }

    private val memoryCache = object : LruCache<String, Bitmap>(params.memoryBytes) {
        override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
    }
    private val reusableBitmaps = mutableSetOf<SoftReference<Bitmap>>()
    private var diskOpen = true

    /**
     * A recycled bitmap counts as a miss but stays in the LRU.
     */
    fun getBitmapFromMemCache(key: String): Bitmap? = memoryCache.get(key)?.takeUnless { it.isRecycled }

    @Synchronized
    fun getBitmapFromDiskCache(key: String): Bitmap? {
        val file = fileFor(key) ?: return null
        if (!file.isFile) return null
        // Marks the file as recently used, so trimDiskCache keeps it over older files.
        file.setLastModified(System.currentTimeMillis())
        // Decoded mutable so the bitmap can later enter the reusable set; a disk hit isn't put
        // back into memory here.
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inMutable = true })
    }

    @Synchronized
    fun addBitmapToCache(key: String, bitmap: Bitmap) {
        memoryCache.put(key, bitmap)
        // After close, only the memory copy is kept.
        val file = fileFor(key) ?: return
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, params.quality, it) }
        // Trims after every write, not only on flush.
        trimDiskCache()
    }

    /** A pooled bitmap at least as large as the decode the options describe, taken out of the pool. */
    @Synchronized
    fun getBitmapFromReusableSet(options: BitmapFactory.Options): Bitmap? {
        val sampleSize = options.inSampleSize.coerceAtLeast(1)
        // Assumes four bytes per pixel: 2000 by 1500 at sample size 2 needs 1000 × 750 × 4 =
        // 3,000,000 bytes. The first fitting bitmap in set order is taken, not the smallest, and
        // cleared, recycled or immutable entries are dropped on the way.
        val needed = (options.outWidth / sampleSize) * (options.outHeight / sampleSize) * 4
        val iterator = reusableBitmaps.iterator()
        while (iterator.hasNext()) {
            val candidate = iterator.next().get()
            if (candidate == null || candidate.isRecycled || !candidate.isMutable) {
                iterator.remove()
            } else if (candidate.allocationByteCount >= needed) {
                iterator.remove()
                return candidate
            }
        }
        return null
    }

    @Synchronized
    fun addBitmapToReusableSet(bitmap: Bitmap?) {
        if (bitmap != null && bitmap.isMutable && !bitmap.isRecycled) {
            reusableBitmaps.add(SoftReference(bitmap))
        }
    }

    fun clearMemCache() {
        memoryCache.evictAll()
    }

    /** Files are written as they come; flushing keeps the folder within its size. */
    @Synchronized
    fun flush() {
        trimDiskCache()
    }

    @Synchronized
    fun close() {
        // Permanent: fileFor then returns null, so disk reads miss and writes keep the memory copy
        // only.
        diskOpen = false
    }

    /**
     * Keys with equal hashCode values share one file.
     */
    private fun fileFor(key: String): File? =
        if (diskOpen) File(params.diskCacheDirectory, Integer.toHexString(key.hashCode()) + ".jpg") else null

    private fun trimDiskCache() {
        // Newest files first, with a running total; once the total exceeds diskBytes, every older
        // file is deleted. With 10 MiB and files of 6, 5 and 3 MiB, the 5 and 3 MiB files go. A
        // missing folder leaves nothing to trim.
        val files = params.diskCacheDirectory.listFiles()?.sortedByDescending { it.lastModified() } ?: return
        var total = 0L
        for (file in files) {
            total += file.length()
            if (total > params.diskBytes) file.delete()
        }
    }
}
