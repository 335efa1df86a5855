/*
 * Loads spread bitmaps into image views. A memory hit is set at once; otherwise a pooled
 * background task reads the disk cache or calls processBitmap and stores the result, and the main
 * thread sets it, with an optional fade. Each view remembers the key it last asked for, so an
 * older task's result is dropped. Both caches are optional and are attached by addImageCache and
 * addGlyphCache.
 */
package com.velrotor.hybrid.spread

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.widget.ImageView
import android.app.FragmentManager
import java.util.WeakHashMap

/**
 * Loads spread bitmaps into image views off the main thread: from the memory cache at once, else
 * from the disk cache or processBitmap in the background, showing the loading bitmap meanwhile.
 * A view asked for another spread before the first arrives only gets the newer one.
 */
abstract class SpreadWorker(context: Context) {

    interface OnImageLoadedListener {
        fun onImageLoaded()
    }

    private val resources = context.resources
    /**
     * Weak keys let views that are gone be collected along with their pending key.
     */
    private val requestedKeys = WeakHashMap<ImageView, String>()
    var spreadCache: SpreadCache? = null
        private set
    var glyphCache: GlyphCache? = null
        private set
    var imageFadeIn = true
    /**
     * Read on pool threads and on the main thread; when true, new tasks return nothing and
     * finished ones leave their view alone.
     */
    @Volatile
    var exitTasksEarly = false

    fun addImageCache(cacheParams: SpreadCache.ImageCacheParams) {
        spreadCache = SpreadCache(cacheParams)
    }

    fun addGlyphCache(fragmentManager: FragmentManager, cacheParams: GlyphCache.GlyphCacheParams) {
        glyphCache = GlyphCache.getInstance(fragmentManager, cacheParams)
    }

    fun loadImage(imageData: String, vectorData: String?, loadingBitmap: Bitmap?, imageView: ImageView, listener: OnImageLoadedListener?) {
        // A null vectorData gives a key ending in |null, so it differs from any key that has
        // vector data.
        val key = "$imageData|$vectorData"
        // Recorded before the memory check, so a memory hit also overrides any task still running
        // for this view.
        requestedKeys[imageView] = key
        spreadCache?.getBitmapFromMemCache(key)?.let {
            imageView.setImageBitmap(it)
            listener?.onImageLoaded()
            return
        }
        loadingBitmap?.let { imageView.setImageBitmap(it) }
        object : SpreadAsyncTask<Void, Void, Bitmap>() {
            override fun doInBackground(vararg params: Void?): Bitmap? {
                if (exitTasksEarly) return null
                val cache = spreadCache
                // Reads the disk first; only a bitmap made by processBitmap goes into the caches,
                // so a disk hit isn't added to memory. Without a cache, every request calls
                // processBitmap.
                return cache?.getBitmapFromDiskCache(key)
                    ?: processBitmap(imageData, vectorData)?.also { cache?.addBitmapToCache(key, it) }
            }

            override fun onPostExecute(bitmap: Bitmap?) {
                // Skips a null result, a stopped worker, or a view that has since asked for
                // another key.
                if (bitmap == null || exitTasksEarly || requestedKeys[imageView] != key) return
                setImageBitmap(imageView, bitmap)
                listener?.onImageLoaded()
            }
        }.executeOnExecutor(SpreadAsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun setImageBitmap(imageView: ImageView, bitmap: Bitmap) {
        if (!imageFadeIn) {
            imageView.setImageBitmap(bitmap)
            return
        }
        // Fades from transparent to the bitmap over FADE_IN_TIME, 200 milliseconds.
        val fade = TransitionDrawable(arrayOf<Drawable>(ColorDrawable(Color.TRANSPARENT), BitmapDrawable(resources, bitmap)))
        imageView.setImageDrawable(fade)
        fade.startTransition(FADE_IN_TIME)
    }

    /** Makes the bitmap for the image (and vector) data the viewer asks for, or null. */
    abstract fun processBitmap(imageData: Any?, vectorData: Any?): Bitmap?

    fun clearMemCache() {
        spreadCache?.clearMemCache()
    }

    fun flushCache() {
        spreadCache?.flush()
    }

    fun closeCache() {
        spreadCache?.close()
    }

    companion object {
        private const val FADE_IN_TIME = 200
    }
}
