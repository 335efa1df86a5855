/*
 * Requests an image URL through Core.httpCore into a cache path built from the URL, then shows the
 * resulting file in an ImageView with Glide. The constructor fixes the cache path. loadIntoView
 * raises the request's priority while it is pending. When the request is done, it posts glideImage
 * to the main thread with the request's destination path.
 */
package com.velrotor.hybrid.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.velrotor.core.Core
import com.velrotor.core.HttpCore
import java.io.File

/**
 * Used to load images in native using paths used in hybrid.
 * */
class ImageHelper(var imageUrl: String) {
    var cachedImagePath = "images/"

    init {
        // Keeps the last two path segments joined by an underscore, so "x/y/z.png" becomes
        // "y_z.png" and the cache path becomes "images/y_z.png".
        val imageKey = imageUrl.split('/').reversed().take(2).reversed().joinToString("_")
        cachedImagePath += imageKey
    }

    fun loadIntoView(view: ImageView): HttpCore.Request {
        return Core.httpCore.loadDataURL(imageUrl, cachedImagePath) { status, request ->
            if (status == HttpCore.Request.Status.PENDING) {
                request.priority = HttpCore.Priority.HIGH
            }
            if (status == HttpCore.Request.Status.DONE) {
                // Glide's into(view) must run on the main thread.
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    glideImage(view.context, request.destinationPath!!, view)
                }
            }
        }
    }

    private fun glideImage(context: Context, imagePath: String, view: ImageView) {
        try {
            Glide.with(context)
                .load(File(Core.platform.absolutePath(imagePath)))
                .transition(DrawableTransitionOptions.withCrossFade(250))
                .into(view)
        } catch (e: IllegalArgumentException) {
            Core.log("IllegalArgumentException: " + e + " for " + context)
        }
    }
}
