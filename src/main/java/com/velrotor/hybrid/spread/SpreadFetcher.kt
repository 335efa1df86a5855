/*
 * Turns stored page image files into bitmaps and can overlay vector glyphs on them. processBitmap
 * is the entry point. It splits a "+"-joined list of file names and decodes each name through
 * getBitmaps and getBitmap. When there is more than one image, getCombinedBitmap joins them side
 * by side into one bitmap. draw instead paints a single image and its glyphs straight onto a
 * caller's canvas, stretched to the target size. Decoding, the target size, spreadCache and
 * glyphCache come from the superclass, and every drawBitmap call here uses the one anti-aliased,
 * filtering, dithering paint made at construction.
 */
package com.velrotor.hybrid.spread

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class SpreadFetcher(
    imageWidth: Int,
    imageHeight: Int,
    context: Context
) : SpreadResizer(imageWidth, imageHeight, context) {
    /**
     * Used to resolve image files under filesDir and to load glyphs.
     */
    var appContext: Context = context
    private var bitmapPaint: Paint? = null

    /**
     * Creates the shared paint only when none exists yet, so repeated calls keep the same
     * instance.
     */
    private fun init() {
        if (bitmapPaint == null) {
            bitmapPaint = Paint().apply {
                isAntiAlias = true
                isFilterBitmap = true
                isDither = true
            }
        }
    }

    /**
     * A null array, null slots and already recycled bitmaps are skipped.
     */
    private fun recycleBitmaps(bitmaps: Array<Bitmap?>?) {
        bitmaps?.forEach {
            if (it != null && !it.isRecycled) it.recycle()
        }
    }

    /**
     * The result has one slot per image name, and a slot is null where decoding failed;
     * processBitmap rejects the whole spread on any null slot.
     */
    private fun getBitmaps(images: Array<String>, vectors: Array<String?>?, scale: Float): Array<Bitmap?> {
        val bitmaps = arrayOfNulls<Bitmap>(images.size)

        for ((index, image) in images.withIndex()) {
            // An image without a vector entry at its index is drawn without glyphs.
            bitmaps[index] = getBitmap(image, vectors?.getOrNull(index), scale)
        }

        return bitmaps
    }

    /**
     * Output height comes from the first bitmap, and width is the summed widths passed in, both
     * multiplied by scaleFactor. Example: bitmaps 600 and 700 wide and 900 tall at factor 1 give a
     * 1300x900 RGB_565 bitmap, with the second image drawn at x=600.
     */
    private fun getCombinedBitmap(bitmaps: Array<Bitmap?>, combinedWidth: Int, scaleFactor: Float): Bitmap? {
        try {
            val bitMapHeight = (bitmaps[0]!!.height * scaleFactor).toInt()
            val bitMapWidth = (combinedWidth * scaleFactor).toInt()

            // The property is copied to a local so the null check below smart-casts it.
            val spreadCache = spreadCache
            var bitmap: Bitmap? = null

            if (spreadCache != null) {
                val options = BitmapFactory.Options().apply {
                    outWidth = bitMapWidth
                    outHeight = bitMapHeight
                    inSampleSize = 1
                }
                bitmap = spreadCache.getBitmapFromReusableSet(options)
            }

            // A reused bitmap is kept only when both dimensions match exactly; otherwise a fresh
            // one is allocated.
            if (bitmap == null || bitmap.width != bitMapWidth || bitmap.height != bitMapHeight) {
                bitmap = Bitmap.createBitmap(bitMapWidth, bitMapHeight, Bitmap.Config.RGB_565)
            }

            val canvas = Canvas(bitmap!!)

            var nextImageLeftPosition = 0
            for (i in bitmaps.indices) {
                val matrix = Matrix()

                // The matrix scales only below 1. The offset is pre-translated in unscaled units,
                // so it is scaled too: at 0.5 the second image moves by 600 and lands at 300.
                if (scaleFactor < 1) {
                    matrix.setScale(scaleFactor, scaleFactor)
                }

                matrix.preTranslate(nextImageLeftPosition.toFloat(), 0f)
                canvas.drawBitmap(bitmaps[i]!!, matrix, bitmapPaint)

                nextImageLeftPosition += bitmaps[i]!!.width
                // Each source bitmap is handed to the reusable set after it has been drawn, so
                // later decodes can take its memory.
                spreadCache?.addBitmapToReusableSet(bitmaps[i])
            }
            return bitmap
        } catch (error: OutOfMemoryError) {
            // An allocation failure at full scale retries once at half size; a failure at 0.5
            // returns null, so the recursion goes at most one level deep.
            return if (scaleFactor >= 1) {
                getCombinedBitmap(bitmaps, combinedWidth, 0.5f)
            } else {
                null
            }
        }      
    }

    /**
     * Decodes the file named by imageData inside filesDir, sampled toward the target size times
     * scaleFactor. An IOException or a failed decode returns null.
     */
    private fun getBitmap(imageData: String, vectorData: String?, scaleFactor: Float): Bitmap? {
        var now = System.currentTimeMillis()

        var bitmap: Bitmap? = null
        var sampleSize = 1f
        val options = BitmapFactory.Options()
        var fl: FileInputStream? = null

        try {
            var file = File(appContext.filesDir, imageData)
            fl = FileInputStream(file)
            bitmap = decodeSampledBitmapFromDescriptor(fl.fd, options, mTargetImageWidth, mTargetImageHeight, scaleFactor, spreadCache)
            // This reads the inSampleSize that decoding wrote into options; inSampleSize 2 gives
            // 0.5.
            sampleSize = 1f / options.inSampleSize
        } catch (e: IOException) {

        } finally {
            try {
                fl?.close()
            } catch (e: IOException) {

            }
        }

        if (bitmap == null) {
            return null
        }

        // handle vectors/glyphs
        if (vectorData != null) {
            now = System.currentTimeMillis()

            var glyphs: List<Glyph>? = null
            val glyphCache = glyphCache

            // With a cache, glyphs are loaded into it and then read back from memory; without one,
            // GlyphCache.getGlyphs loads them directly.
            if (glyphCache != null) {
                glyphCache.loadGlyphsToCache(vectorData, appContext)
                glyphs = glyphCache.getGlyphsFromMemCache(vectorData)
            } else {
                glyphs = GlyphCache.getGlyphs(vectorData, appContext)
            }

            // Dividing by sampleSize restores the unsampled width, so the product passed on equals
            // bitmap.width / 1024. Example: a 512-wide bitmap with inSampleSize 2 gives 1024/1024
            // = 1, times 0.5 = 0.5.
            val glyphFactor = bitmap.width / sampleSize / 1024
            if (glyphs != null && glyphs.isNotEmpty()) {
                now = System.currentTimeMillis()
                drawGlyphs(Canvas(bitmap), glyphs, sampleSize * glyphFactor)
            }
        }
        return bitmap
    }

    /**
     * Glyph paths are scaled by scaleFactor times 0.0625. adjustedPath is reused and overwritten
     * for each glyph.
     */
    private fun drawGlyphs(canvas: Canvas, glyphs: List<Glyph?>, scaleFactor: Float) {
        // Any exception ends drawing of the remaining glyphs without reporting it.
        try {
            val adjustedPath = Path()
            val matrix = Matrix()

            val factor = scaleFactor * 0.0625f
            matrix.setScale(factor, factor)

            for (glyph in glyphs) {
                if (glyph != null) {
                    if (glyph.pathOffset != null) {
                        // The offset is applied before the matrix, so it is scaled along with the
                        // path.
                        glyph.path.offset(glyph.pathOffset!!.x, glyph.pathOffset!!.y, adjustedPath)
                        adjustedPath.transform(matrix)
                    } else {
                        glyph.path.transform(matrix, adjustedPath)
                    }

                    try {
                        // Paths lying wholly outside the clip are skipped. Canvases that throw
                        // UnsupportedOperationException here draw every path instead.
                        if (!canvas.quickReject(adjustedPath, Canvas.EdgeType.AA)) {
                            canvas.drawPath(adjustedPath, glyph.paint)
                        }
                    } catch (e: UnsupportedOperationException) {
                        // We are drawing on a canvas not supporting quickReject
                        canvas.drawPath(adjustedPath, glyph.paint)
                    }
                }
            }
        } catch (ignore: Exception) {

        }
    }

    /**
     * Decodes at scale 1 and stretches the whole bitmap into the rect from (0,0) to the target
     * size. If decoding fails, it returns without drawing anything.
     */
    fun draw(imageData: String?, vectorData: String?, canvas: Canvas) {
        var now = System.currentTimeMillis()

        var bitmap: Bitmap? = null
        var sampleSize = 1f
        val options = BitmapFactory.Options()
        var fl: FileInputStream? = null

        try {
            var file = File(appContext.filesDir, imageData)
            fl = FileInputStream(file)
            bitmap = decodeSampledBitmapFromDescriptor(fl.fd, options, mTargetImageWidth, mTargetImageHeight, 1.0f, spreadCache)
            sampleSize = 1f / options.inSampleSize
        } catch (e: IOException) {

        } finally {
            try {
                fl?.close()
            } catch (e: IOException) {

            }
        }

        if (bitmap == null) {
            return
        }

        canvas.drawBitmap(bitmap, null, Rect(0, 0, mTargetImageWidth, mTargetImageHeight), bitmapPaint)

        if (vectorData != null) {
            var glyphs: List<Glyph>? = null
            val glyphCache = glyphCache

            if (glyphCache != null) {
                glyphCache.loadGlyphsToCache(vectorData, appContext)
                glyphs = glyphCache.getGlyphsFromMemCache(vectorData)
            } else {
                glyphs = GlyphCache.getGlyphs(vectorData, appContext)
            }

            // Target width is used because the bitmap is stretched to it; multiplied by
            // sampleSize, the glyph scale becomes mTargetImageWidth / 1024.
            val glyphFactor = mTargetImageWidth / sampleSize / 1024
            if (glyphs != null && glyphs.isNotEmpty()) {
                now = System.currentTimeMillis()
                drawGlyphs(canvas, glyphs, sampleSize * glyphFactor)
            }
        }
    }

    override fun processBitmap(imageData: Any?, vectorData: Any?): Bitmap? {
        var bitmaps: Array<Bitmap?>? = null
        val imagesData = imageData.toString()
        // toString on a null vectorData gives "null", which like "" is checked below to mean no
        // vectors.
        val vectorsData = vectorData.toString()

        if (imagesData.isNotEmpty()) {
            // The "+" is escaped because this split overload takes a regex, where a bare + is a
            // quantifier.
            val images = imagesData.split("\\+".toRegex()).toTypedArray()
            var vectors: Array<String?>? = null

            if ("null" != vectorsData && vectorsData.isNotEmpty()) {
                vectors = vectorsData.split("\\+".toRegex()).toTypedArray()
            }

            var bitmapsTotalWidth = 0

            // The first attempt decodes at full scale; an allocation failure retries every image
            // at half scale.
            try {
                bitmaps = getBitmaps(images, vectors, 1f)
            } catch (error: OutOfMemoryError) {
                recycleBitmaps(bitmaps)
                bitmaps = getBitmaps(images, vectors, 1f / 2)
            }

            // return null if one of the bitmaps to combine failed to load
            for (bitmap in bitmaps!!) {
                if (bitmap != null) {
                    bitmapsTotalWidth += bitmap.width
                } else {
                    return null
                }
            }

            // A single image is returned as decoded, while several are combined using their summed
            // width.
            return if (bitmaps.size == 1) bitmaps[0] else getCombinedBitmap(bitmaps!!, bitmapsTotalWidth, 1f)
        }

        return null
    }

    companion object {
        const val IMAGE_FILENAME_SEPARATOR = "+"
    }

    /**
     * Only delegates to the superclass.
     */
    override fun setImageSize(width: Int, height: Int) {
        super.setImageSize(width, height)
    }

    /**
     * This runs after bitmapPaint's null initializer because Kotlin runs initializers in
     * declaration order; placed above that property, the paint would be reset to null.
     */
    init {
        init()
    }
}
