/*
 * Displays a spread of one or more page images side by side in a zoomable PhotoView, and draws
 * 256-pixel tiles decoded at the current zoom over it once zoom passes 1.5x. setImageSource splits
 * the file list and starts one BitmapInitTask per image; each opens a BitmapRegionDecoder, loads
 * that page's vector glyphs into the GlyphCache and reports back through onImageInited, which
 * fixes the page's fit scale. The first draw after every decoder has arrived builds the tile grid.
 * From then on, zoom and pan callbacks start BitmapTileTasks for visible tiles, recycle hidden
 * ones, broadcast the visible region as percentages, and open or close the engagement timer of the
 * article under the focus point. Hotspot outlines and a blinking overlay of URL hotspots are drawn
 * on top of the tiles.
 */
package com.velrotor.hybrid.spread

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.view.MotionEvent
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.os.AsyncTask
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.velrotor.core.Core
import com.velrotor.core.StatisticsContext
import com.velrotor.core.StatisticsEngagementTimer
import com.velrotor.core.db.ArticleContent
import com.velrotor.core.publication.ArticlePageHotspot
import com.velrotor.core.publication.PageHotspot
import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.publication.UrlPageHotspot
import com.velrotor.hybrid.R

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.TreeMap
import java.util.concurrent.CountDownLatch

import kotlin.math.min

import uk.co.senab.photoview.Compat
import uk.co.senab.photoview.PhotoView
import uk.co.senab.photoview.PhotoViewAttacher

/**
 * All state is read and written on the UI thread, except inside BitmapTileTask.doInBackground,
 * which reads mVectorFilename and mGlyphCache through a weak reference to the view.
 */
class SpreadRecyclingImageView : PhotoView {
    var mSpreadDetailFragment: SpreadDetailFragment? = null
    private var engagedArticle: ArticleContent? = null
    private var mEngagementZoomMethod: ZoomMethod? = null
    var publicationKey: PublicationKey? = null
    /**
     * Counted down once, by the first pre-draw pass after the view has been measured.
     */
    private val mDisplayMetricsRectLatch = CountDownLatch(1)

    private var mGlyphCache: GlyphCache? = null
    var tabThreshold: Int = 0
        private set
    /**
     * Fit scale per image index, written by onImageInited. There are two slots, and each stays 1
     * until that page's decoder reports its size.
     */
    private var mImageScale = floatArrayOf(1f, 1f)
    /**
     * User zoom relative to the fitted spread, where 1 means fully fitted. Tiles are multiplied by
     * this and by mImageScale to get their pixel scale.
     */
    private var mZoomScale = 1f
    private var mDisplayMetricsRect: Rect? = null
    private var mTileGrid: MutableList<Tile>? = null
    /**
     * Source width of the first page, used by sourceToViewCoord to line up later pages. It stays
     * -1 until the tile map is built.
     */
    private var mSourceWidthLeftPage = -1f
    private var mImageFilename: Array<String>? = null
    private var mVectorFilename: Array<String>? = null
    /**
     * Keyed by image index, so iterating decoderRects lays the pages out left to right in index
     * order whatever order their init tasks finish in.
     */
    private val decoders = TreeMap<Int, BitmapRegionDecoder?>()
    private var bitmapPaint: Paint? = null
    private var appContext: Context? = null
    private var appResources: Resources? = null
    /**
     * Scale left by the previous pinch or double-tap. The scaled listener updates it only after
     * handleScaled runs, so handleScaled still sees the old value when it chooses the tile
     * fade-in.
     */
    private var mLastScale = 1f
    private var mCatalogWidth: Int = 0
    private var mCatalogHeight: Int = 0
    var hotspots: List<PageHotspot>? = null
    private var mPageHotspot: PageHotspot? = null

    private var mIconPaint: Paint? = null
    private lateinit var mBroadcastManager: LocalBroadcastManager
    internal var engagementStartedPage: Int? = null
    private var mPageHotspots: List<PageHotspot> = emptyList()
    /**
     * A negative value means not yet computed. onDraw fills it in once the drawable has a non-zero
     * intrinsic size.
     */
    var mHotspotScale = -1f
    private var mIsShowing: Boolean = false

    private var mEnrichmentsBlinkAnimation: ValueAnimator? = null

    /**
     * While true, drawEnrichments paints URL hotspots at mEnrichmentsBlinkOpacity. The animation's
     * end listener clears it.
     */
    private var mEnrichmentsBlink = true
    private var mEnrichmentsBlinkOpacity = 1.0f

    constructor(context: Context?) : super(context) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    protected fun init(context: Context?) {
        appContext = context
        appResources = context?.resources

        // Removes itself on the first pre-draw, so the measured size is captured once and later
        // layout changes do not update mDisplayMetricsRect.
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                viewTreeObserver.removeOnPreDrawListener(this)
                val width = measuredWidth
                val height = measuredHeight
                mDisplayMetricsRect = Rect(0, 0, width, height)
                mDisplayMetricsRectLatch.countDown()
                return true
            }
        })

        // Converts the dp constant to pixels, rounding to nearest. For example, 48 dp at density
        // 2.0 gives 96.5, which truncates to 96.
        tabThreshold = (TAP_THRESHOLD_DP * resources.displayMetrics.density + 0.5f).toInt()

        // The glyph cache needs a fragment manager, so it exists only when the context is an
        // Activity. Both background tasks dereference mGlyphCache whenever a vector file is
        // present.
        if (context is Activity) {
            val params = GlyphCache.GlyphCacheParams()
            params.memCacheSize = 6
            mGlyphCache = GlyphCache.getInstance(
                    context.fragmentManager, params)
        }
        // The context must not be null here; the !! throws otherwise.
        mBroadcastManager = LocalBroadcastManager.getInstance(context!!)
        addListeners()

        // The opacity goes 0 → 1 → 0 over one second. Each frame sets the opacity and redraws, and
        // the end listener clears the flag so the overlay disappears.
        mEnrichmentsBlinkAnimation = ValueAnimator.ofFloat(0f, 1f, 0f)
        mEnrichmentsBlinkAnimation!!.duration = 1000
        mEnrichmentsBlinkAnimation!!.interpolator = AccelerateDecelerateInterpolator()

        mEnrichmentsBlinkAnimation!!.addUpdateListener { valueAnimator ->
            mEnrichmentsBlink = true
            mEnrichmentsBlinkOpacity = valueAnimator.animatedValue as Float
            invalidate()
        }

        mEnrichmentsBlinkAnimation!!.addListener(object : AnimatorListenerAdapter() {

            override fun onAnimationEnd(animation: Animator) {
                mEnrichmentsBlink = false
                invalidate()
            }
        })
    }

    /**
     * The blink plays once both conditions hold, whether the view becomes visible first or the
     * drawable arrives first. spreadImageLoaded covers the second order.
     */
    fun setIsShowing(isShowing: Boolean) {
        mIsShowing = isShowing
        if (isShowing && drawable != null) {
            //If the drawable is already there, no need to wait for it.
            triggerEnrichmentsBlink()
        }
    }

    fun spreadImageLoaded() {
        if (mIsShowing) {
            triggerEnrichmentsBlink()
        }
    }

    /**
     * Cancelling first lets a running blink restart from opacity 0 instead of being ignored.
     */
    protected fun triggerEnrichmentsBlink() {
        mEnrichmentsBlinkAnimation!!.cancel()
        mEnrichmentsBlinkAnimation!!.start()
    }

    /**
     * Set by the public setters below and fired from dispatchTouchEvent when a gesture ends.
     */
    private var scaledListener: ((Float, Float, Float, Boolean) -> Unit)? = null
    private var pannedListener: (() -> Unit)? = null
    private var lastFocusX = 0f
    private var lastFocusY = 0f

    /** True from the first scale change of a pinch until its fingers are lifted. */
    var isScaling = false
        private set

    /** Called on every scale change of a pinch with the scale reached and its focus. */
    fun setOnScaleListener(listener: (Float, Float, Float) -> Unit) {
        // Wraps PhotoView's per-step scale callback. The first step marks the gesture as a pinch,
        // and each step keeps the latest focus so the end callback can report it.
        setOnScaleChangeListener { _, focusX, focusY ->
            isScaling = true
            lastFocusX = focusX
            lastFocusY = focusY
            listener(scale, focusX, focusY)
        }
    }

    /** Called once a pinch ends, with the scale it left and its last focus. */
    fun setOnScaledListener(listener: (Float, Float, Float, Boolean) -> Unit) {
        scaledListener = listener
    }

    /** Called when a touch that did not scale ends. */
    fun setOnPannedListener(listener: () -> Unit) {
        pannedListener = listener
    }

    /**
     * The event goes to PhotoView first, so scale and focus are already updated. On finger-up or
     * cancel, exactly one end callback fires: scaled if any scale step happened during the touch,
     * panned otherwise.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val handled = super.dispatchTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            if (isScaling) {
                isScaling = false
                scaledListener?.invoke(scale, lastFocusX, lastFocusY, false)
            } else {
                pannedListener?.invoke()
            }
        }
        return handled
    }

    /** Moves the page as a finger fling with this velocity (pixels per second) would. */
    fun fling(velocityX: Float, velocityY: Float) {
        (iPhotoViewImplementation as? PhotoViewAttacher)?.onFling(0f, 0f, -velocityX, -velocityY)
    }

    /**
     * Wires PhotoView's callbacks into the handlers below. Matrix changes stream tiles while
     * moving, scale steps cancel tile work, gesture ends rebuild tiles and engagement, and key
     * events navigate.
     */
    private fun addListeners() {
        setOnMatrixChangeListener { rect -> handleMatrixChanged() }
        setOnScaleListener { f, f1, f2 -> handleScale(f) }
        setOnScaledListener { scaleFactor, focusX, focusY, animated ->
            handleScaled(scaleFactor, focusX, focusY, animated)
            mLastScale = scaleFactor
        }
        setOnPannedListener { handlePanned() }
        setOnKeyListener { v, keyCode, event -> handleKeyEvent(event) }
    }

    /**
     * Runs on every matrix change, such as a fling or drag. It only loads or evicts tiles when
     * zoomed past the threshold and no pinch is in progress, because handleScaled reloads
     * everything once the pinch ends.
     */
    private fun handleMatrixChanged() {
        if (mTileGrid == null || mZoomScale <= TILE_GENERATION_SCALE_THRESHOLD || isScaling) {
            // No tiles if at most 1.5x scaled or when scaling.
            return
        }

        for (tile in mTileGrid!!) {
            val isBeingDisplayed = isTileBeingDisplayed(tile)

            if (isBeingDisplayed) {
                // Skips tiles already decoding or already holding a bitmap. New tiles start fully
                // transparent and fade in as drawTiles runs.
                if (!tile.loading && tile.bitmap == null) {
                    tile.alpha = TILE_FADE_IN_INITIAL_ALPHA
                    BitmapTileTask(appContext, this, decoders[tile.imageIndex], tile, mZoomScale * mImageScale[tile.imageIndex])
                            .executeOnExecutor(SpreadAsyncTask.CORES_THREAD_EXECUTOR)
                }
            } else {
                // Recycles off-screen bitmaps immediately to bound memory. The tile is decoded
                // again if it scrolls back into view.
                if (tile.bitmap != null) {
                    tile.bitmap?.recycle()
                    tile.bitmap = null
                }
            }
        }
    }

    /**
     * After a pan, broadcasts the visible region and, from 1.5x up, moves engagement to the
     * article under the centre of the view.
     */
    private fun handlePanned() {
        val method = ZoomMethod.Pan
        val displayRect = displayRect ?: RectF()
        sendZoomBroadcast(displayRect)
        if (mZoomScale >= TILE_GENERATION_SCALE_THRESHOLD) {
            val rectWidth = displayRect.right - displayRect.left
            val rectHeight = displayRect.bottom - displayRect.top
            val displayWidth = (mDisplayMetricsRect!!.right - mDisplayMetricsRect!!.left)
                    .toFloat()
            val displayHeight = (mDisplayMetricsRect!!.bottom - mDisplayMetricsRect!!.top)
                    .toFloat()
            // For example, a 1080-wide view showing a 2160-wide display rect at left -540 gives
            // xScale 0.5, top-left x (0+540)·0.5 = 270 and bottom-right x (1080+540)·0.5 = 810.
            val xScale = displayWidth / rectWidth
            val yScale = displayHeight / rectHeight

            var zoomTopLeftX = ((mDisplayMetricsRect!!.left - displayRect.left) * xScale).toInt()
            var zoomTopLeftY = ((mDisplayMetricsRect!!.top - displayRect.top) * yScale).toInt()
            var zoomBottomRightX = ((mDisplayMetricsRect!!.right - displayRect.left) * xScale).toInt()
            var zoomBottomRightY = ((mDisplayMetricsRect!!.bottom - displayRect.top) * yScale).toInt()

            // Each corner is clamped into 0..display size, so a page edge inside the view does not
            // push the centre outside it.
            if (zoomTopLeftX < 0) {
                zoomTopLeftX = 0
            }
            if (zoomTopLeftX > displayWidth) {
                zoomTopLeftX = displayWidth.toInt()
            }

            if (zoomTopLeftY < 0) {
                zoomTopLeftY = 0
            }
            if (zoomTopLeftY > displayHeight) {
                zoomTopLeftY = displayHeight.toInt()
            }

            if (zoomBottomRightX < 0) {
                zoomBottomRightX = 0
            }
            if (zoomBottomRightX > displayWidth) {
                zoomBottomRightX = displayWidth.toInt()
            }

            if (zoomBottomRightY < 0) {
                zoomBottomRightY = 0
            }
            if (zoomBottomRightY > displayHeight) {
                zoomBottomRightY = displayHeight.toInt()
            }

            // The midpoint of the clamped corners is used as the focus. In the example above it is
            // (270+810)/2 = 540.
            val articleContent = getCenteredArticle(
                ((zoomTopLeftX + zoomBottomRightX) / 2).toFloat(),
                ((zoomTopLeftY + zoomBottomRightY) / 2).toFloat()
            )
            // Nothing under the centre closes any open article timer. A new article closes the
            // spread timers the first time, or the previous article's timer when switching. The
            // same article leaves everything as it is.
            if (articleContent == null) {
                engagedArticle?.let { article ->
                    closeArticleTimer(article)
                    engagementStartedPage = null
                }
            } else {
                val openedArticle = engagedArticle
                if (openedArticle == null) {
                    mSpreadDetailFragment?.closeSpreadTimers()
                    openArticleTimer(articleContent)
                    mEngagementZoomMethod = method
                } else if (openedArticle.key != articleContent.key) {
                    closeArticleTimer(openedArticle)
                    engagementStartedPage = null
                    openArticleTimer(articleContent)
                    mEngagementZoomMethod = method
                }
            }
            engagedArticle = articleContent
        }
    }

    /**
     * Called on every pinch step. It records the zoom and abandons in-flight tile decodes, because
     * they were started at a scale that is about to change.
     */
    private fun handleScale(scaleFactor: Float) {
        mZoomScale = scaleFactor
        if (mTileGrid == null) {
            return
        }
        for (tile in mTileGrid!!) {
            val reference = tile.taskReference
            if (reference != null) {
                val task = reference.get()
                task?.cancel()
            }
        }
    }

    /**
     * Runs when a pinch or animated zoom ends: updates engagement timers, broadcasts the region,
     * then rebuilds every tile at the new scale. animated maps to Doubletap, otherwise Pinch.
     */
    private fun handleScaled(scaleFactor: Float, focusX: Float, focusY: Float, animated: Boolean) {
        val method = if (animated) ZoomMethod.Doubletap else ZoomMethod.Pinch
        // We are only interested in scaling of 1.5x or larger.
        val spreadDetailFragment = mSpreadDetailFragment ?: return
        // Below the threshold the spread is being read as a whole, so spread timers reopen and any
        // article engagement ends.
        if (scaleFactor < TILE_GENERATION_SCALE_THRESHOLD) {
            spreadDetailFragment.openSpreadTimers()
            engagedArticle?.let { article ->
                closeArticleTimer(article)
                engagementStartedPage = null
            }
            engagedArticle = null
        } else {
            // Uses the gesture's own focus point rather than the view centre that handlePanned
            // computes.
            val articleContent = getCenteredArticle(focusX, focusY)
            if (articleContent == null) {
                engagedArticle?.let { article ->
                    closeArticleTimer(article)
                    engagementStartedPage = null
                }
            } else {
                val openedArticle = engagedArticle
                if (openedArticle == null) {
                    spreadDetailFragment.closeSpreadTimers()
                    openArticleTimer(articleContent)
                    mEngagementZoomMethod = method
                } else if (openedArticle.key != articleContent.key) {
                    closeArticleTimer(openedArticle)
                    engagementStartedPage = null
                    openArticleTimer(articleContent)
                    mEngagementZoomMethod = method
                }
            }
            engagedArticle = articleContent
        }

        // Set before the broadcast and the tile tasks, because both read mZoomScale.
        mZoomScale = scaleFactor
        sendZoomBroadcast(displayRect)

        if (mTileGrid == null) {
            return
        }

        // Every pending decode is cancelled first, so a tile never receives a bitmap decoded at
        // the old scale.
        for (tile in mTileGrid!!) {
            val reference = tile.taskReference
            if (reference != null) {
                val task = reference.get()
                task?.cancel()
            }

            if (scaleFactor > TILE_GENERATION_SCALE_THRESHOLD
                    && isTileBeingDisplayed(tile)) {
                // Coming from below 1.5x, the tiles fade in from transparent. Zooming between two
                // tiled scales replaces them at full opacity so the view does not flash.
                if (mLastScale < TILE_GENERATION_SCALE_THRESHOLD) {
                    tile.alpha = TILE_FADE_IN_INITIAL_ALPHA
                } else {
                    tile.alpha = 0xFF
                }
                BitmapTileTask(appContext, this, decoders[tile.imageIndex], tile, mZoomScale * mImageScale[tile.imageIndex])
                        .executeOnExecutor(SpreadAsyncTask.CORES_THREAD_EXECUTOR)
            } else {
                if (tile.bitmap != null) {
                    tile.bitmap?.recycle()
                    tile.bitmap = null
                }
            }
        }
        invalidate()
    }

    /**
     * Opens an engagement timer keyed by the article, with its title and key, its external id,
     * publication key and page number when present, and the current screen orientation.
     */
    private fun openArticleTimer(article: ArticleContent) {
        val timerId = StatisticsEngagementTimer.getArticleTimerId(article.key)
        val values = mutableMapOf<String, Any?>(
                "vl_value_article_title" to article.title,
                "vl_param_article_key" to article.key)
        article.externalId?.let { values["vl_value_article_external_id"] = it }
        publicationKey?.let { values["vl_param_publication_key"] = it }
        article.spreadPage?.let { values["vl_value_page_number"] = it.toString() }
        values["vl_value_orientation"] = resources.configuration.orientation
        StatisticsEngagementTimer.openTimer(timerId, StatisticsContext(values, System.currentTimeMillis()))
    }


    /**
     * Closes the same timer id that openArticleTimer opened, with an article-end event.
     */
    private fun closeArticleTimer(article: ArticleContent) {
        val timerId = StatisticsEngagementTimer.getArticleTimerId(article.key)
        StatisticsEngagementTimer.closeTimer(timerId, System.currentTimeMillis(), "vl_event_article_end")
    }

    /**
     * Returns the article whose hotspot outline contains the focus point. The result is whatever
     * the lookup callback has assigned by the time the method returns; when several outlines
     * contain the point, the last assignment wins.
     */
    private fun getCenteredArticle(focusX: Float, focusY: Float): ArticleContent? {
        val currentHotspots = hotspots ?: return null
        var article: ArticleContent? = null
        run {
            // Get hotspots for this page
            val onThePageHotspots: MutableList<PageHotspot> = ArrayList()
            // Keeps only hotspots on the left or right page of the fragment's current spread.
            // Without a fragment, spread or pages, nothing is kept and the result is null.
            for (pageHotspot in currentHotspots) {
                val spread = mSpreadDetailFragment?.spread
                val pages = spread?.pages
                if (mSpreadDetailFragment == null
                        || spread == null || pages == null
                        || pageHotspot.page != pages.leftPage) {
                    val spread1 = mSpreadDetailFragment?.spread ?: continue
                    val pages1 = spread1.pages ?: continue
                    if (pageHotspot.page != pages1.rightPage) {
                        continue
                    }
                }
                onThePageHotspots.add(pageHotspot)
            }

            for (pageHotspot in onThePageHotspots) {
                if (pageHotspot is ArticlePageHotspot) {
                    // Determine if focus is within the bounds.
                    var pageOffset = 0
                    // With more than one image, odd page numbers sit on the right half, so their
                    // points shift right by one catalog width. For example, page 5 gives offset 1.
                    if (mImageFilename!!.size > 1) {
                        pageOffset = pageHotspot.page % 2
                    }

                    val sourcePoints = getPathPoints(pageHotspot)
                    val viewPoints = ArrayList<PointF>(sourcePoints.size)

                    for (p in sourcePoints) {
                        val point = PointF(p.x, p.y)
                        point.x += if (pageOffset > 0) mCatalogWidth else 0
                        val viewPoint = sourceToViewCoordForHotspots(point.x, point.y, mHotspotScale)
                        viewPoints.add(viewPoint)
                    }

                    // Each outline is tested in view coordinates. A hit resolves the hotspot to an
                    // article key, then to article content, and records the page where engagement
                    // started.
                    mSpreadDetailFragment?.let { fragment ->
                        if (fragment.isPointInsidePolygon(focusX, focusY, viewPoints)) {
                            fragment.getArticleKeyOrReload(pageHotspot) { articleKey: String ->
                                Core.articleCore
                                        .lookupArticleByKey(articleKey) { articleContent ->
                                            article = articleContent
                                            engagementStartedPage = pageHotspot.page
                                        }
                            }
                        }
                    }
                }
            }
        }
        return article
    }

    /**
     * Acts only on key release and returns true when the key was consumed, so unhandled keys fall
     * through to other listeners.
     */
    private fun handleKeyEvent(keyEvent: KeyEvent): Boolean {
        if (keyEvent.action == KeyEvent.ACTION_UP) {
            val keyCode = keyEvent.keyCode
            when (keyCode) {
                KeyEvent.KEYCODE_SPACE -> {
                    val nextSpreadIntent = Intent()
                    nextSpreadIntent.action = NEXT_SPREAD
                    mBroadcastManager.sendBroadcast(nextSpreadIntent)
                    return true
                }
                // Minus multiplies the zoom by 1.75 and slash halves it, both animated. From 2x,
                // minus gives 3.5x and slash gives 1x.
                KeyEvent.KEYCODE_MINUS -> {
                    setScale(mZoomScale * 1.75f, true)
                    return true
                }
                KeyEvent.KEYCODE_SLASH -> {
                    setScale(mZoomScale * 0.5f, true)
                    return true
                }
                // The digit keys set an absolute zoom equal to the digit. For example, KEYCODE_3
                // minus KEYCODE_0 is 3, which gives 3x.
                KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6 -> {
                    setScale((keyEvent.keyCode - KeyEvent.KEYCODE_0).toFloat(), true)
                    return true
                }
                // With Ctrl held the key is not consumed. At 1.1x or below, or with Alt held, the
                // key moves to the previous spread; otherwise it scrolls the zoomed page left.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (keyEvent.isCtrlPressed) {
                        return false
                    }
                    val isLargeScaleWithoutAlt = mZoomScale > 1.1f && !keyEvent.isAltPressed
                    if (!isLargeScaleWithoutAlt) {
                        val prevSpreadIntent = Intent()
                        prevSpreadIntent.action = PREVIOUS_SPREAD
                        mBroadcastManager.sendBroadcast(prevSpreadIntent)
                    } else {
                        fling(-DPAD_FLING_VELOCITY.toFloat(), 0f)
                    }
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val isLargeScaleWithoutAlt = mZoomScale > 1.1f && !keyEvent.isAltPressed
                    if (!isLargeScaleWithoutAlt) {
                        val nextSpreadIntent = Intent()
                        nextSpreadIntent.action = NEXT_SPREAD
                        mBroadcastManager.sendBroadcast(nextSpreadIntent)
                    } else {
                        fling(DPAD_FLING_VELOCITY.toFloat(), 0f)
                    }
                    return true
                }
                // Up and down only scroll when zoomed past 1x; otherwise they are left unconsumed.
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (mZoomScale > 1) {
                        fling(0f, -DPAD_FLING_VELOCITY.toFloat())
                        return true
                    } else {
                        return false
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (mZoomScale > 1) {
                        fling(0f, DPAD_FLING_VELOCITY.toFloat())
                        return true
                    } else {
                        return false
                    }
                }
            }
        }
        return false
    }

    /**
     * Broadcasts the visible part of the view as percentages of the displayed image, together with
     * the zoom in percent and whether more than one page is shown. A null rect sends nothing.
     */
    private fun sendZoomBroadcast(displayRect: RectF?) {
        if (displayRect != null) {

            val rectWidth = displayRect.right - displayRect.left
            val rectHeight = displayRect.bottom - displayRect.top

            // The corners are scaled to 0..100 instead of pixels. With the handlePanned example
            // (left -540, width 2160, view 1080), the corners come out at x 25 and x 75.
            val displayWidth = 100
            val displayHeight = 100

            var zoomTopLeftX = ((mDisplayMetricsRect!!.left - displayRect.left) * displayWidth / rectWidth).toInt()
            var zoomTopLeftY = ((mDisplayMetricsRect!!.top - displayRect.top) * displayHeight / rectHeight).toInt()
            var zoomBottomRightX = ((mDisplayMetricsRect!!.right - displayRect.left) * displayWidth / rectWidth).toInt()
            var zoomBottomRightY = ((mDisplayMetricsRect!!.bottom - displayRect.top) * displayHeight / rectHeight).toInt()

            if (zoomTopLeftX < 0) {
                zoomTopLeftX = 0
            }
            if (zoomTopLeftX > displayWidth) {
                zoomTopLeftX = displayWidth
            }
            if (zoomTopLeftY < 0) {
                zoomTopLeftY = 0
            }
            if (zoomTopLeftY > displayHeight) {
                zoomTopLeftY = displayHeight
            }
            if (zoomBottomRightX < 0) {
                zoomBottomRightX = 0
            }
            if (zoomBottomRightX > displayWidth) {
                zoomBottomRightX = displayWidth
            }
            if (zoomBottomRightY < 0) {
                zoomBottomRightY = 0
            }
            if (zoomBottomRightY > displayHeight) {
                zoomBottomRightY = displayHeight
            }

            val zoomSpreadIntent = Intent()
            zoomSpreadIntent.action = ZOOMED_SPREAD
            zoomSpreadIntent.putExtra(EXTRA_ZOOM_TOP_LEFT_X_PERCENTAGE, zoomTopLeftX)
            zoomSpreadIntent.putExtra(EXTRA_ZOOM_TOP_LEFT_Y_PERCENTAGE, zoomTopLeftY)
            zoomSpreadIntent.putExtra(EXTRA_ZOOM_BOTTOM_RIGHT_X_PERCENTAGE, zoomBottomRightX)
            zoomSpreadIntent.putExtra(EXTRA_ZOOM_BOTTOM_RIGHT_Y_PERCENTAGE, zoomBottomRightY)
            // For example, a zoom of 2.0 is sent as 200.
            zoomSpreadIntent.putExtra(EXTRA_ZOOM_SCALE, (mZoomScale * 100).toInt())
            zoomSpreadIntent.putExtra(EXTRA_ZOOM_ON_SPREAD, mImageFilename!!.size > 1)
            mBroadcastManager.sendBroadcast(zoomSpreadIntent)
        }
    }

    /**
     * Nothing beyond the base image is drawn until every page has a decoder and the view has a
     * size. After that, each draw paints the tiles, the selected hotspot and the blinking
     * enrichments, in that order.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        createPaints()
        if (!isDecodersAvailable() || width == 0 || height == 0) {
            return
        }

        // The tile grid is built lazily on the first qualifying draw, because it needs all decoder
        // sizes. The first page's width is recorded first, for the coordinate bonus in
        // sourceToViewCoord.
        if (mTileGrid == null) {
            val bitmapRects = decoderRects
            if (bitmapRects.size > 0) {
                mSourceWidthLeftPage = bitmapRects[0]
                        .width()
                        .toFloat()
            }
            initTileMap(bitmapRects)
            // kick start the initial tiling when there is a scroll off a scale otherwise we never do
            // tiling on the initial startup.
            if (mZoomScale > 1) {
                handleScaled(mZoomScale, 0f, 0f, true)
            }
        }

        // The hotspot scale depends on the display rect at the current zoom, so it is computed
        // only once the drawable has a real size, and then kept.
        if (mHotspotScale < 0 && isDrawableInitialized) {
            mHotspotScale = calculateHotspotScale()
        }

        drawTiles(canvas)

        drawPageHotspot(canvas, mPageHotspot, 1f)

        drawEnrichments(canvas, mPageHotspots)

    }

    /**
     * Only URL hotspots blink. Their opacity follows the blink animation and drops to nothing once
     * the animation ends.
     */
    protected fun drawEnrichments(canvas: Canvas?, pageHotspots: List<PageHotspot>) {
        if (mEnrichmentsBlink) {
            val urlHotspots: List<PageHotspot> = pageHotspots.filterIsInstance<UrlPageHotspot>()
            if (!urlHotspots.isEmpty()) {
                for (urlPageHotspot in urlHotspots) {
                    val useHotspot = urlPageHotspot
                    drawHotspot(canvas, useHotspot, mEnrichmentsBlinkOpacity)
                }
            }
        }
    }

    /**
     * Passing null clears the highlighted hotspot on the next draw.
     */
    fun showPagehotspot(pageHotspot: PageHotspot?) {
        mPageHotspot = pageHotspot
        invalidate()
    }

    /**
     * Fills the hotspot outline in translucent black. The outline's points go from catalog
     * coordinates to view coordinates with the same offset and scale that getCenteredArticle uses
     * for hit testing.
     */
    fun drawPageHotspot(canvas: Canvas, pageHotspot: PageHotspot?, opacity: Float) {
        if (pageHotspot != null) {
            val backgroundPaint = Paint()
            backgroundPaint.color = Color.BLACK

            // The base alpha is 60 of 255. For example, an opacity of 0.5 gives an alpha of 30.
            backgroundPaint.alpha = (60 * opacity).toInt()

            var pageOffset = 0
            if (pageCount > 1) {
                pageOffset = pageHotspot.page % 2
            }
            val pathPoints = getPathPoints(pageHotspot)
            if (pathPoints.size == 0) return // Nothing to draw

            val path = Path()
            val startPoint = PointF(pathPoints[0].x, pathPoints[0].y)
            startPoint.x += if (pageOffset > 0) mCatalogWidth else 0
            val start = sourceToViewCoordForHotspots(startPoint.x, startPoint.y, mHotspotScale)
            path.moveTo(start.x, start.y)

            for (i in 1..pathPoints.size - 1) {
                val point = PointF(pathPoints[i].x, pathPoints[i].y)
                point.x += if (pageOffset > 0) mCatalogWidth else 0
                val coord = sourceToViewCoordForHotspots(point.x, point.y, mHotspotScale)
                path.lineTo(coord.x, coord.y)
            }
            canvas.drawPath(path, backgroundPaint)
        }
    }

    /**
     * Converts catalog units to unzoomed view pixels so the outline fits the displayed image. For
     * example, a 1080-wide display rect at zoom 1 over a 540-wide catalog gives 2. The smaller of
     * the width and height ratios is used.
     */
    private fun calculateHotspotScale(): Float {
        val displayRect = displayRect ?: RectF()

        val scaleWidth = displayRect.width() / mZoomScale / mCatalogWidth
        val scaleHeight = displayRect.height() / mZoomScale / mCatalogHeight

        val hotspotScale = min(scaleWidth, scaleHeight)

        Log.v("SpreadRecyclingImageView", "calculateHotspotScale hotspotScale = $hotspotScale")

        return hotspotScale
    }

    private val isDrawableInitialized: Boolean
        get() = drawable?.let { it.intrinsicHeight > 0 && it.intrinsicWidth > 0 } ?: false

    /**
     * Only tiles holding a bitmap are drawn. Each is stretched into its source rect mapped to view
     * space, so a tile decoded at the previous scale still lands in the right place.
     */
    protected fun drawTiles(canvas: Canvas) {
        for (tile in mTileGrid!!) {
            if (tile.bitmap != null) {
                tile.size
                // Each draw raises the alpha and schedules another frame until the tile is opaque.
                adjustTileAlphaForFadeIn(tile)

                bitmapPaint!!.alpha = tile.alpha
                val rect = convertRect(
                        sourceToViewRect(tile.sRect, mImageScale[tile.imageIndex]))
                val bitmap = tile.bitmap ?: continue
                canvas.drawBitmap(
                        bitmap,
                        null,
                        rect,
                        bitmapPaint)
            }
        }
    }

    /**
     * Draws a hotspot the same way as drawPageHotspot, but accepts a nullable canvas. Used for the
     * blinking URL hotspots.
     */
    fun drawHotspot(canvas: Canvas?, hotspot: PageHotspot?, opacity: Float) {
        if (hotspot != null) {

            var paint: Paint? = null
            run {
                paint = Paint()
                paint!!.color = Color.BLACK

                paint!!.alpha = (60 * opacity).toInt()
            }

            var pageOffset = 0
            if (pageCount > 1) {
                pageOffset = hotspot.page % 2
            }
            val pathPoints = getPathPoints(hotspot)
            if (pathPoints.size == 0) return // Nothing to draw

            val path = Path()
            val startPoint = PointF(pathPoints[0].x, pathPoints[0].y)
            startPoint.x += if (pageOffset > 0) mCatalogWidth else 0
            val start = sourceToViewCoordForHotspots(startPoint.x, startPoint.y, mHotspotScale)
            path.moveTo(start.x, start.y)

            for (i in 1..pathPoints.size - 1) {
                val point = PointF(pathPoints[i].x, pathPoints[i].y)
                point.x += if (pageOffset > 0) mCatalogWidth else 0
                val coord = sourceToViewCoordForHotspots(point.x, point.y, mHotspotScale)
                path.lineTo(coord.x, coord.y)
            }
            canvas?.drawPath(path, paint!!)
        }
    }

    /**
     * Maps catalog coordinates to view pixels: the display rect's origin plus the point times zoom
     * times hotspot scale. There is no per-page bonus, unlike sourceToViewCoord.
     */
    fun sourceToViewCoordForHotspots(sx: Float, sy: Float, hotspotScale: Float): PointF {
        val displayRect = displayRect ?: RectF()

        val left = displayRect.left
        val top = displayRect.top

        return PointF(left + sx * mZoomScale * hotspotScale,
                top + sy * mZoomScale * hotspotScale)
    }

    /**
     * Parses a comma-separated contour of x,y pairs. For example, "10,20,30,40,50" gives (10,20)
     * and (30,40), and the unpaired 50 is dropped. An empty contour, or one with fewer than two
     * fields, gives no points. A non-numeric field throws NumberFormatException.
     */
    fun getPathPoints(hotspot: PageHotspot): List<PointF> {
        val rawCoords = hotspot.contour

        val pathPoints = ArrayList<PointF>()

        if (rawCoords == null || rawCoords.length <= 0) return pathPoints

        // Trailing empty fields, as from a final comma, are removed before pairing.
        val coordArray = rawCoords.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (coordArray.size < 2) return pathPoints

        val startX = java.lang.Float.parseFloat(coordArray[0])
        val startY = java.lang.Float.parseFloat(coordArray[1])

        val startPoint = PointF(startX, startY)
        pathPoints.add(startPoint)

        var i = 2
        while (i + 1 < coordArray.size) {
            val x = java.lang.Float.parseFloat(coordArray[i])
            val y = java.lang.Float.parseFloat(coordArray[i + 1])
            val point = PointF(x, y)

            pathPoints.add(point)

            i += 2
        }
        return pathPoints
    }

    /**
     * True once a decoder has arrived for every image name. With no names set, one decoder is
     * enough.
     */
    private fun isDecodersAvailable(): Boolean {
        return decoders.size >= pageCount
    }

    /**
     * The number of images in the spread, or 1 before setImageSource.
     */
    val pageCount: Int
        get() = mImageFilename?.size ?: 1

    /**
     * Lays decoder sizes end to end in index order. For example, widths 800 and 820 give rects
     * 0..800 and 800..1620, with each height equal to its own page's height.
     */
    private val decoderRects: List<Rect>
        get() {
            val size = decoders.size
            val viewRects = ArrayList<Rect>(size)

            var left = 0
            val it = decoders.keys.iterator()
            while (it.hasNext()) {
                val decoder = decoders[it.next()]
                val right = left + decoder!!.width
                val top = 0
                val bottom = decoder.height

                viewRects.add(Rect(left, top, right, bottom))
                left += decoder.width
            }
            return viewRects
        }

    /**
     * Maps the tile to view pixels and tests it against the measured view bounds. Before any
     * bounds are known, no tile counts as displayed.
     */
    private fun isTileBeingDisplayed(tile: Tile): Boolean {

        val bitmapRect = sourceToViewRect(tile.sRect, mImageScale[tile.imageIndex])
        val right = convertRect(bitmapRect)

        val displayMetricsRect = mDisplayMetricsRect ?: return false
        return right.intersect(displayMetricsRect)
    }

    /**
     * The alpha rises 12 per draw. From 0 it takes 22 draws to reach 255, because 21 steps make
     * 252 and the 22nd is clamped.
     */
    protected fun adjustTileAlphaForFadeIn(tile: Tile) {
        if (tile.alpha < 0xFF) {
            tile.alpha = tile.alpha + TILE_FADE_IN_DELTA_ALPHA
            if (tile.alpha > 0xFF) {
                tile.alpha = 0xFF
            }
            Compat.postOnAnimation(this@SpreadRecyclingImageView, Runnable { invalidate() })
        }
    }

    /**
     * The tile rect is in spread source pixels, with page offsets included, and is mapped with
     * that page's fit scale.
     */
    private fun sourceToViewRect(sRect: Rect?, imageScale: Float): RectF {
        val sRectF = convertRect(sRect)
        return sourceToViewRect(sRectF, imageScale)
    }

    private fun sourceToViewRect(sRect: RectF, imageScale: Float): RectF {
        val vTopLeft = sourceToViewCoord(PointF(sRect.left, sRect.top), imageScale)
        val vBottomRight = sourceToViewCoord(PointF(sRect.right, sRect.bottom), imageScale)

        return RectF(vTopLeft.x, vTopLeft.y, vBottomRight.x, vBottomRight.y)
    }

    private fun convertRect(rect: Rect?): RectF {
        val left = rect!!.left.toFloat()
        val top = rect.top.toFloat()
        val right = rect.right.toFloat()
        val bottom = rect.bottom.toFloat()

        return RectF(left, top, right, bottom)
    }

    /**
     * Truncates toward zero. For example, 10.9 becomes 10 and -0.5 becomes 0.
     */
    private fun convertRect(rect: RectF): Rect {
        val left = rect.left.toInt()
        val top = rect.top.toInt()
        val right = rect.right.toInt()
        val bottom = rect.bottom.toInt()

        return Rect(left, top, right, bottom)
    }

    /**
     * Convert source to view coordinate.
     */
    fun sourceToViewCoord(sxy: PointF, imageScale: Float): PointF {
        return sourceToViewCoord(sxy.x, sxy.y, imageScale)
    }

    /**
     * Maps a source point to view pixels using the page's own fit scale. The bonus shifts pages
     * whose fit scale differs from the first page's, so that they start where the first page ends.
     */
    fun sourceToViewCoord(sx: Float, sy: Float, imageScale: Float): PointF {
        val displayRect = displayRect ?: RectF()
        val left = displayRect.left
        val top = displayRect.top

        val imageScaleDifferance = mImageScale[0] - imageScale
        // For example, with a left width of 800, zoom 1 and scales 0.5 and 0.4, source x 800 maps
        // to 320 plus a bonus of 80, which is 400, the first page's scaled right edge.
        val bonus = mSourceWidthLeftPage * mZoomScale * imageScaleDifferance

        return PointF(sx * mZoomScale * imageScale + left + bonus,
                sy * mZoomScale * imageScale + top)
    }

    /**
     * Builds the tile grid once. Tiles are 256 px and cover each page's rect, page by page and
     * column by column; later calls return at once.
     */
    @Synchronized
    private fun initTileMap(maxTileDimensionsList: List<Rect>) {
        if (mTileGrid != null) {
            return
        }

        val decoderCount = maxTileDimensionsList.size

        for (decoderIdx in 0..decoderCount - 1) {
            val maxTileDimensions = maxTileDimensionsList[decoderIdx]

            var xTiles = 1
            var yTiles = 1

            var tileSize = TILE_WIDTH
            // Counts the columns needed. For example, a 1000 px page needs 4, because 256·3 = 768
            // is too small and 1024 is not.
            while (tileSize < maxTileDimensions.right - maxTileDimensions.left) {
                xTiles++
                tileSize = xTiles * TILE_WIDTH
            }
            tileSize = TILE_HEIGHT
            while (tileSize < maxTileDimensions.bottom - maxTileDimensions.top) {
                yTiles++
                tileSize = yTiles * TILE_HEIGHT
            }

            if (mTileGrid == null) {
                // Sized for the first page's grid times the number of pages; the list grows if
                // later pages need more tiles.
                mTileGrid = ArrayList(xTiles * yTiles * maxTileDimensionsList.size)
            }

            for (x in 0..xTiles - 1) {
                for (y in 0..yTiles - 1) {
                    val tile = Tile()
                    tile.imageIndex = decoderIdx

                    tile.imageOffsetX = maxTileDimensions.left

                    // Inner tiles are a full 256 px. The last column and row end at the page edge,
                    // so in the example the fourth column spans 768..1000.
                    tile.sRect = Rect(x * TILE_WIDTH + maxTileDimensions.left,
                            y * TILE_HEIGHT + maxTileDimensions.top,
                            if (x < xTiles - 1) (x + 1) * TILE_WIDTH + maxTileDimensions.left else maxTileDimensions.right,
                            if (y < yTiles - 1) (y + 1) * TILE_HEIGHT + maxTileDimensions.top else maxTileDimensions.bottom)


                    mTileGrid!!.add(tile)
                }
            }
        }
    }

    /**
     * Image and vector names are joined with '+'. For example, "a+b" gives two pages, and one init
     * task is started per image. A page without a matching vector name gets a null vector.
     */
    fun setImageSource(imageFilename: String, vectorFilename: String) {

        mImageFilename = imageFilename.split("\\+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        mVectorFilename = vectorFilename.split("\\+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        for (i in mImageFilename!!.indices) {
            val image = mImageFilename!![i]
            val vector = if (mVectorFilename!!.size > i) mVectorFilename!![i] else null
            BitmapInitTask(appContext, this, image, vector, i).execute()
        }
    }

    /**
     * Stores the decoder under its index and fits the page into its share of the view width and
     * the full view height.
     */
    protected fun onImageInited(decoder: BitmapRegionDecoder, width: Int, height: Int,
            imageIndex: Int) {
        decoders[imageIndex] = decoder

        // Falls back to the screen size when the image finishes before the view has been measured.
        if (mDisplayMetricsRect == null) {
            val tempWidth = appResources!!.displayMetrics.widthPixels
            val tempHeight = appResources!!.displayMetrics.heightPixels
            mDisplayMetricsRect = Rect(0, 0, tempWidth, tempHeight)
        }

        // When we start, each image must fit in the display dimensions.
        val xRatio = mDisplayMetricsRect!!.right / pageCount.toFloat() / width
        // For example, a 1920×1080 view with two pages of 1600×2000 gives xRatio 1920/2/1600 = 0.6
        // and yRatio 0.54, so the fit is 0.54.
        val yRatio = mDisplayMetricsRect!!.bottom.toFloat() / height
        mImageScale[imageIndex] = min(yRatio, xRatio)

        // Once the last page is in, a redraw lets onDraw build the tile grid.
        if (isDecodersAvailable()) {
            // Now we have all the data needed for generating the tiles.
            invalidate()
        }
    }

    private fun onTileLoaded() {
        invalidate()
    }

    /**
     * Resets to the fitted view without animation, at the origin.
     */
    fun setInitialScale() {
        setScale(calculateInitialZoomScale(), 0f, 0f, false)
    }

    /**
     * Paints are created on first draw and then reused.
     */
    protected fun createPaints() {
        if (bitmapPaint == null) {
            bitmapPaint = Paint()
            bitmapPaint!!.isAntiAlias = true
            bitmapPaint!!.isFilterBitmap = true
            bitmapPaint!!.isDither = true
        }
        if (mIconPaint == null) {
            mIconPaint = Paint()
            mIconPaint!!.isAntiAlias = true
            mIconPaint!!.isFilterBitmap = true
            mIconPaint!!.isDither = true

            mIconPaint!!.colorFilter = PorterDuffColorFilter(appResources!!.getColor(R.color.purple_200), PorterDuff.Mode.SRC_IN)
        }
    }

    private fun calculateInitialZoomScale(): Float {
        return 1.0f
    }

    /**
     * Hotspots set here drive the blinking enrichments. The catalog size sets the coordinate
     * system their contours use.
     */
    fun showHotspots(pageHotspots: List<PageHotspot>, catalogWidth: Int, catalogHeight: Int) {
        mPageHotspots = pageHotspots
        mCatalogWidth = catalogWidth
        mCatalogHeight = catalogHeight
    }

    /**
     * One tile's state, shared between the UI thread and its decode task through the task's weak
     * reference.
     */
    class Tile {
        var sRect: Rect? = null
        var bitmap: Bitmap? = null
        var loading: Boolean = false
        var alpha: Int = 0
        /**
         * Holds the in-flight task so that a scale change can cancel it. onPostExecute clears it.
         */
        var taskReference: WeakReference<BitmapTileTask>? = null
        var imageIndex: Int = 0
        /**
         * The left edge of this tile's page in spread source pixels, subtracted to address that
         * page's own decoder.
         */
        var imageOffsetX: Int = 0

        /**
         * Byte size of the tile bitmap, or 0 when there is none.
         */
        val size: Int
            get() {
                val b = bitmap
                return if (b != null) b.rowBytes * b.height else 0
            }

        /**
         * SRect holds the offset to the left, because when handling multiple bitmaps, we need the
         * offset to access the correct index. Then we need to remove the offset, so when creating
         * bitmap for that region, we can access from (0,0).
         *
         * @return the rect uncompensated for the left offset, to be used when generating bitmap
         * for that region.
         */
        val rectWithoutOffset: Rect
            get() {
                // For example, with a second page at offset 800, a tile with left 1056 decodes
                // from 256 in that page's image.
                val sR = sRect
                return Rect(sR!!.left - imageOffsetX,
                        sR.top,
                        sR.right - imageOffsetX,
                        sR.bottom)
            }
    }

    /**
     * Class for generating bitmap.
     */
    class BitmapTileTask
    /**
     * Decodes one tile region, scales it by zoom times the page's fit scale, and draws the page's
     * vector glyphs onto it. The view, tile and decoder are held weakly so the task does not keep
     * them alive.
     */
    constructor(context: Context?, view: SpreadRecyclingImageView, decoder: BitmapRegionDecoder?, tile: Tile, private val scale: Float) : SpreadAsyncTask<Void, Void, Bitmap>() {
        private val tileRef: WeakReference<Tile>
        private val decoderRef: WeakReference<BitmapRegionDecoder?>
        private val viewRef: WeakReference<SpreadRecyclingImageView>

        private val context: Context?
        private val vectorMatrix = Matrix()

        // Marks the tile as no longer loading and drops the task's hold on it. The background
        // checks then return early, and onPostExecute finds no tile and discards the result.
        fun cancel() {
            tileRef?.let {
                val t = tileRef.get()
                t?.loading = false
                tileRef.clear()
            }
        }

        // Registers the task on its tile and marks the tile as loading before execution, so
        // handleMatrixChanged does not start a second task for it.
        init {
            decoderRef = WeakReference(decoder)
            this.context = context
            tileRef = WeakReference(tile)
            tile.taskReference = WeakReference(this)
            tile.loading = true
            viewRef = WeakReference(view)
        }

        override fun doInBackground(vararg params: Void): Bitmap? {
            // Any failure while generating the tile results in no bitmap.
            try {
                if (decoderRef == null || tileRef == null || viewRef == null) {
                    return null
                }
                val decoder = decoderRef.get()
                val tile = tileRef.get()
                val view = viewRef.get()

                // Bails out if anything was collected, cancelled or recycled before work began,
                // and frees the tile for a later retry.
                if (decoder == null || tile == null || !tile.loading || view == null || decoder.isRecycled) {
                    if (tile != null) tile.loading = false
                    return null
                }

                var cropped: Bitmap?
                synchronized(decoder) {
                    // Runs under a lock on the decoder, so tasks sharing a page's decoder decode
                    // one region at a time.
                    val options = BitmapFactory.Options()
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888
                    cropped = decoder.decodeRegion(tile.rectWithoutOffset,
                            options)
                }

                if (cropped == null) {
                    // The tile rect may exceed the available image bitmap, in which case
                    // decodeRegion returns null. Use a transparent bitmap of the tile size instead.
                    val r = tile.rectWithoutOffset
                    cropped = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888)
                    cropped!!.setHasAlpha(true)
                }

                // Cancellation is checked again after each expensive step so that the remaining
                // work is skipped.
                if (!tile.loading) {
                    return null
                }

                // For example, a 256 px tile at zoom 2 and fit 0.54 uses scale 1.08 and becomes
                // 276 px.
                var scaledBitmap: Bitmap? = Bitmap.createScaledBitmap(cropped!!,
                        (cropped!!.width * scale).toInt(),
                        (cropped!!.height * scale).toInt(),
                        true)

                if (scaledBitmap == null) {
                    return null
                }

                // Glyphs are drawn through a Canvas, which needs a mutable bitmap, so an immutable
                // result is copied as mutable RGB_565.
                if (!scaledBitmap.isMutable) {
                    scaledBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, true)
                }

                if (!tile.loading) {
                    return null
                }

                // Glyphs are drawn only when this page has a vector file name. The decoder's width
                // over 1024 gives the ratio to the vector's base width.
                if (view.mVectorFilename!!.size > tile.imageIndex && view.mVectorFilename!![tile.imageIndex] != null) {
                    var glyphs: List<Glyph>? = view.mGlyphCache!!.getGlyphsFromMemCache(view.mVectorFilename!![tile.imageIndex])
                    if (glyphs == null) {
                        // As it's a tile grid in AsyncTask and could start off with any of the tiles,
                        // it could bring us in here. If the glyph is not loaded when it starts drawing,
                        // we can load it. As we don't know when and it could happen more than one time,
                        // we need the memory-cache.
                        view.mGlyphCache!!.loadGlyphsToCache(view.mVectorFilename!![tile.imageIndex], this.context)
                        glyphs = view.mGlyphCache!!.getGlyphsFromMemCache(view.mVectorFilename!![tile.imageIndex])
                    }
                    drawGlyphs(scaledBitmap!!, tile.rectWithoutOffset, glyphs, decoder.width.toFloat() / 1024)
                }

                return scaledBitmap
            } catch (e: Exception) {
            } catch (t: OutOfMemoryError) {
            }
            return null
        }

        // Runs on the UI thread. A cancelled task has no tile here and does nothing. Otherwise the
        // tile takes the bitmap and the view redraws.
        override fun onPostExecute(bitmap: Bitmap?) {
            if (viewRef == null || tileRef == null) {
                return
            }
            val view = viewRef.get()
            val tile = tileRef.get()

            if (view == null || tile == null) {
                return
            }

            tile.loading = false
            tile.taskReference = null

            if (bitmap != null) {
                tile.bitmap = bitmap
                tile.bitmap!!.prepareToDraw()
                view.onTileLoaded()
            }
        }

        /**
         * @param imageBitmap The source image for the canvas.
         * @param sRect       The tile region in bitmap coordinates, without the left offset.
         * @param glyphs      To be drawn on the bitmap canvas.
         * @param vectorToBackdropRatio The size ratio of vector to bitmap.
         */
        private fun drawGlyphs(imageBitmap: Bitmap, sRect: Rect, glyphs: List<Glyph>?,
                vectorToBackdropRatio: Float) {
            // Draws onto the tile bitmap itself, so the glyphs end up in the cached tile.
            val canvas = Canvas(imageBitmap)
            if (glyphs != null) {
                val scaledPath = Path()
                for (glyph in glyphs) {
                    if (glyph == null) {
                        continue
                    }

                    // The vector is scaled to match the screen, the glyph offset is in vector pixels already,
                    // so we need to adjust for the scaling (offset * scale).
                    val pathOffset = glyph.pathOffset
                    val x = if (pathOffset != null) pathOffset.x else 0f
                    val y = if (pathOffset != null) pathOffset.y else 0f

                    // The vector is stored with 16th of a pixel and in a size of 1024px wide images.
                    // So if the bitmap is scaled (by the user) we need to take that into account, and
                    // if the bitmap dimension is different from the 1024px base size. As the tiles are
                    // created so the tile from the bitmap-image starts at (0,0), the tile-path must do
                    // the same, so we need to subtract that.
                    vectorMatrix.setScale(scale * 0.0625f *
                            vectorToBackdropRatio,
                            scale * 0.0625f *
                                    vectorToBackdropRatio)
                    // For example, with decoder width 2048 (ratio 2) and tile left 512, the
                    // translation is -512/0.0625/2 = -4096 vector units. At a scale of 0.125·scale
                    // this becomes -512·scale pixels, the tile's left edge.
                    vectorMatrix.preTranslate(x + -sRect.left / 0.0625f / vectorToBackdropRatio,
                            y +
                                    -sRect.top / 0.0625f / vectorToBackdropRatio)

                    glyph.path.transform(
                            vectorMatrix,
                            scaledPath)
                    // quickReject skips glyphs outside the tile. Where it throws
                    // UnsupportedOperationException, the glyph is drawn anyway.
                    try {
                        // Do not draw if the path and sRect doesn't intersect
                        if (!canvas.quickReject(scaledPath, Canvas.EdgeType.AA)) {
                            canvas.drawPath(scaledPath, glyph.paint!!)
                        }
                    } catch (e: UnsupportedOperationException) {
                        canvas.drawPath(scaledPath, glyph.paint!!)
                    }

                }
            }
        }
    }

    /**
     * Opens one page's image as a region decoder and preloads its glyphs off the UI thread, then
     * hands the decoder to the view as width, height and index.
     */
    private class BitmapInitTask
    (private val context: Context?, view: SpreadRecyclingImageView, // File name of the image to load, relative to the files dir
            private val imageSource: String,
            // Vector is in an entirely different format and totally contain unrelated data.
            private val vectorSource: String?, private val imageIndex: Int) : AsyncTask<Void, Void, IntArray>() {
        private val viewRef: WeakReference<SpreadRecyclingImageView>
        private var decoder: BitmapRegionDecoder? = null

        init {
            viewRef = WeakReference(view)
        }

        // I/O and interruption failures yield null, and the stream is always closed. The decoder
        // field keeps whatever was set before any failure.
        override fun doInBackground(vararg params: Void): IntArray? {
            val view = viewRef.get() ?: return null

            var `is`: InputStream? = null
            try {
                `is` = getInputStream()
                return if (`is` != null) {
                    initDecoderAndGlyphs(`is`, view)
                } else {
                    null
                }
            } catch (e: IOException) {
            } catch (e: InterruptedException) {
            } finally {
                try {
                    if (`is` != null) {
                        `is`.close()
                    }
                } catch (e: IOException) {
                }

            }
            return null
        }

        /**
         * Creates the region decoder and also loads the glyphs of the vector source.
         */
        @Throws(IOException::class, InterruptedException::class)
        private fun initDecoderAndGlyphs(`is`: InputStream, view: SpreadRecyclingImageView): IntArray {
            decoder = BitmapRegionDecoder.newInstance(`is`, true)

            if (vectorSource != null && vectorSource.isNotEmpty()) {
                view.mGlyphCache!!.loadGlyphsToCache(vectorSource, context)
                // No exception thrown, assuming layer is loaded
            }
            // The result is always three values: width, height and image index, in the order
            // onPostExecute reads them.
            return intArrayOf(decoder!!.width, decoder!!.height, imageIndex)
        }

        private fun getInputStream(): InputStream? {
            var `is`: InputStream? = null
            // A missing or empty file has length 0, so no stream is opened and the task returns
            // null.
            if (File(context?.filesDir, imageSource).length() != 0L) {
                try {
                    `is` = FileInputStream(File(context?.filesDir, imageSource))
                } catch (ex: FileNotFoundException) {
                }

            }
            return `is`
        }

        // Hands the decoder to the view only when the decoder, the view and a three-element result
        // are all present; otherwise that page never gets a decoder.
        override fun onPostExecute(xyo: IntArray?) {
            if (decoder == null) {
                return
            }
            val view = viewRef.get() ?: return

            if (decoder == null || xyo == null || xyo.size != 3) {
                return
            }
            view.onImageInited(decoder!!, xyo[0], xyo[1], imageIndex)
        }
    }

    /**
     * Recorded when an article timer opens, to note which gesture started the engagement.
     */
    enum class ZoomMethod private constructor(label: String) {
        Pinch("Pinch"),
        Pan("Pan"),
        Doubletap("Doubletap"),
        Swipe("Swipe"),
        Click("Click")
    }

    companion object {
        const val EXTRA_ZOOM_TOP_LEFT_X_PERCENTAGE = "extra_top_left_x_percentage"
        const val EXTRA_ZOOM_TOP_LEFT_Y_PERCENTAGE = "extra_top_left_y_percentage"
        const val EXTRA_ZOOM_BOTTOM_RIGHT_X_PERCENTAGE = "extra_bottom_right_x_percentage"
        const val EXTRA_ZOOM_BOTTOM_RIGHT_Y_PERCENTAGE = "extra_bottom_right_y_percentage"
        const val EXTRA_ZOOM_SCALE = "extra_zoom_scale"
        const val EXTRA_ZOOM_ON_SPREAD = "extra_zoom_on_spread"
        const val ZOOMED_SPREAD = "com.velrotor.reader.action.ZOOMED_SPREAD"
        const val PREVIOUS_SPREAD = "com.velrotor.reader.action.PREVIOUS_SPREAD"
        const val NEXT_SPREAD = "com.velrotor.reader.action.NEXT_SPREAD"

        /**
         * The fade-in adds 12 alpha per draw, starting from 0.
         */
        const val TILE_FADE_IN_DELTA_ALPHA = 0xc
        const val TILE_FADE_IN_INITIAL_ALPHA = 0x0

        /**
         * Tile edge length in source pixels, before scaling.
         */
        const val TILE_WIDTH = 256
        const val TILE_HEIGHT = 256
        /**
         * Tiles are decoded and articles tracked only above this zoom. handlePanned also tracks at
         * exactly 1.5x.
         */
        const val TILE_GENERATION_SCALE_THRESHOLD = 1.5f
        const val TAP_THRESHOLD_DP = 48f

        /**
         * The velocity in pixels per second passed to fling when the D-pad scrolls a zoomed page.
         */
        const val DPAD_FLING_VELOCITY = 1800
    }
}
