package com.velrotor.hybrid.spread

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileDescriptor

/**
 * A spread worker that decodes page files no larger than they are shown: the target size is the
 * viewer's, and each decode samples the file down by powers of two to it.
 */
abstract class SpreadResizer(imageWidth: Int, imageHeight: Int, context: Context) : SpreadWorker(context) {
    protected var mTargetImageWidth = imageWidth
    protected var mTargetImageHeight = imageHeight

    open fun setImageSize(width: Int, height: Int) {
        mTargetImageWidth = width
        mTargetImageHeight = height
    }

    /**
     * Decodes the file at the target size times scaleFactor, reusing a pooled bitmap when one is
     * large enough; options.inSampleSize tells the sampling used.
     */
    fun decodeSampledBitmapFromDescriptor(
        fileDescriptor: FileDescriptor,
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int,
        scaleFactor: Float,
        cache: SpreadCache?
    ): Bitmap? {
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options)
        options.inSampleSize = calculateInSampleSize(options, (reqWidth * scaleFactor).toInt(), (reqHeight * scaleFactor).toInt())
        options.inJustDecodeBounds = false
        options.inMutable = true
        cache?.getBitmapFromReusableSet(options)?.let { options.inBitmap = it }
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options)
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (reqWidth <= 0 || reqHeight <= 0) return inSampleSize
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2
        }
        return inSampleSize
    }
}
