/*
 * Shows one spread of a publication, meaning one page or a left and right pair, with tappable
 * hotspots, and records how long each page is seen. newInstance puts the publication ids and the
 * parcelable Spread into the arguments. onCreate rebuilds the PublicationKey from them and, once
 * the publication reports that it has the pages, starts loadSpread, which resolves file paths in
 * the background and passes them to the fetcher and the image view. onCreateView wires the image
 * view and calls loadHotspots, which keeps the hotspots and section for these pages and builds the
 * article context. Lifecycle and pager visibility signals all go through
 * handlePossibleVisibilityChange, which opens or closes engagement timers. Taps are hit-tested
 * against hotspot outlines and sent to URL or article navigation.
 */
package com.velrotor.hybrid.spread

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.velrotor.core.Core
import com.velrotor.core.NavigationHelper
import com.velrotor.core.StatisticsContext
import com.velrotor.core.StatisticsEngagementTimer
import com.velrotor.core.publication.ArticlePageHotspot
import com.velrotor.core.publication.ArticlePublicationContext
import com.velrotor.core.publication.FullPublicationData
import com.velrotor.core.publication.PageHotspot
import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.publication.PublicationSection
import com.velrotor.core.publication.SpreadFileType
import com.velrotor.core.publication.UrlPageHotspot
import com.velrotor.hybrid.R
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import uk.co.senab.photoview.PhotoViewAttacher

class SpreadDetailFragment : Fragment() {

    /**
     * Read from the arguments in onCreate. When it is null, the page lookups below fall back to 0,
     * and every page index of 0 or less is skipped.
     */
    var spread: Spread? = null
        private set

    private var mCallback: SpreadCallbackInterface? = null

    private var mLoadSpreadTask: SpreadAsyncTask<Void, Void, Void>? = null

    /**
     * Holds one path, or two paths joined with "+" for a two-page spread. initFileNames builds it
     * on a pool thread, and onPostExecute reads it.
     */
    private var mImageFilename = ""

    private var mVectorFilename = ""

    private val mLoadingFilename = ""

    private var mSpreadFetcher: SpreadFetcher? = null

    /**
     * Copied from SpreadActivity in onAttach, which runs before onCreateView, so the spinner can
     * be tinted when the view is inflated.
     */
    private var brandPrimaryColor: String? = null

    var mSpreadNotDownloaded: ImageView? = null
    var mSpreadLoadingProgress: ProgressBar? = null

    // For visual control
    protected var isFragmentVisible: Boolean = false

    // Photoview
    private var mImageView: SpreadRecyclingImageView? = null
    /**
     * Holds only the hotspots whose page is the spread's left or right page. loadHotspots refills
     * it, and the impression events, tap hit tests and article context reloads use it.
     */
    val currentHotspots = mutableListOf<PageHotspot>()
    /**
     * The section whose page range contains the left page. Its width and height scale the hotspot
     * outlines, and its width offsets right-page hotspots on tap.
     */
    var currentSection: PublicationSection? = null
    private var customer: String? = null
    private var folderId: Long? = null
    private var catalog: Long? = null
    private var publicationKey: PublicationKey? = null
    private var articlePublicationContext: ArticlePublicationContext? = null
    /**
     * Lets only one article context reload run at a time. getAndSet(true) returns the previous
     * value, so only the first caller sees false.
     */
    private var reloadingArticlePublicationContext = AtomicBoolean(false)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        customer = arguments?.getString(FULL_DATA_CUSTOMER)
        // Bundle.getLong returns 0 for a missing key, so folderId and catalog are null only when
        // there are no arguments at all.
        folderId = arguments?.getLong(FULL_DATA_FOLDER_ID)
        catalog = arguments?.getLong(FULL_DATA_CATALOG_ID)
        // With a null catalog, newInstance stores no customer, so no key is built here and nothing
        // is loaded or timed that needs one.
        if (customer != null && catalog != null) {
            publicationKey = PublicationKey(customer!!, catalog!!)
        }

        spread = if (arguments != null) requireArguments().getParcelable<Parcelable>(EXTRA_SPREAD) as Spread? else null
        // onAttach runs before onCreate, so mCallback is already set when this line reads it.
        mSpreadFetcher = mCallback?.getSpreadFetcher()

        publicationKey?.let {
            // The check completes through a callback, and loadSpread starts only when it reports
            // true. If the pages are missing, no image load begins.
            Core.publicationCore.publicationHasPages(it, spread?.pages?.leftPage ?: 0, spread?.pages?.rightPage ?: 0) {
                if (it) {
                    loadSpread()
                }
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.spread_detail_fragment, container, false)
        // These two views are shown while loading, and the image-loaded listener in loadSpread
        // hides them.
        mSpreadNotDownloaded = v.findViewById<View>(R.id.spread_not_downloaded_image) as ImageView?
        mSpreadLoadingProgress = v.findViewById<View>(R.id.spread_loading_progress) as ProgressBar?
        brandPrimaryColor?.let {
            // The same parsed color tints the indeterminate drawable of the progress bar, if there
            // is one.
            val color = Color.parseColor(it)
            mSpreadLoadingProgress?.let {
                progressBar -> progressBar.indeterminateDrawable?.setTint(color)
            }
        }
        // Photoview
        mImageView = v.findViewById<View>(R.id.frontpage_image) as SpreadRecyclingImageView?
        mImageView!!.setOnPhotoTapListener(getPhotoTapListener())
        // Gives the image view a back-reference to this fragment and the key it needs for its own
        // lookups.
        mImageView!!.mSpreadDetailFragment = this
        mImageView!!.publicationKey = publicationKey

        // Runs after mImageView is assigned, because the lookup callback writes hotspots into it.
        loadHotspots()

        return v
    }

    override fun onResume() {
        super.onResume()
        mImageView?.showPagehotspot(null)
        // In a pager only the current page carries this hint, so a resumed neighbor page does not
        // start timers.
        if (userVisibleHint) {
            handlePossibleVisibilityChange(true)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing always reports the page as hidden, so its open timers get closed.
        handlePossibleVisibilityChange(false)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Before the fragment is attached, the hint is only stored. onResume reads it later.
        if (isAdded) {
            handlePossibleVisibilityChange(isVisibleToUser)
        }
    }

    /**
     * Synchronized on the fragment, and called from the background task. Both fields are assigned
     * with = before anything is appended, so repeated calls do not build up paths.
     */
    @Synchronized
    protected fun initFileNames() {
        val (leftIndex, rightIndex) = spread!!.pages
        // A page index of 0 means that side has no page. The choice between vector and raster
        // files for both pages rests on whether the left page's vector file exists.
        if (leftIndex > 0 && publicationKey != null) {
            if (Core.platform.fileExists(
                    Core.publicationCore.getLocalPathForPage(
                        SpreadFileType.VECTOR.filename(leftIndex),
                        publicationKey!!
                    )
                )
            ) {
                mImageFilename = Core.publicationCore
                    .getLocalBackdropPathForPage(null, leftIndex, publicationKey!!)
                mVectorFilename =
                    Core.publicationCore
                        .getLocalPathForPage(
                            SpreadFileType.VECTOR.filename(leftIndex),
                            publicationKey!!
                        )

                // For example, with left 4 and right 5, this gives backdrop(4) + "+" +
                // backdrop(5), plus a matching vector pair.
                if (rightIndex > 0) {
                    mImageFilename += "+"
                    mVectorFilename += "+"

                    mImageFilename +=
                        Core.publicationCore.getLocalBackdropPathForPage(null, rightIndex, publicationKey!!)
                    mVectorFilename +=
                        Core.publicationCore
                            .getLocalPathForPage(
                                SpreadFileType.VECTOR.filename(rightIndex),
                                publicationKey!!
                            )
                }
            } else {
                // In the raster branch only the LARGE image paths are built, joined the same way
                // for a right page.
                mImageFilename = Core.publicationCore.getLocalPathForPage(SpreadFileType.LARGE.filename(leftIndex), publicationKey!!)
                if (rightIndex > 0) {
                    mImageFilename += "+"
                    mImageFilename += Core.publicationCore.getLocalPathForPage(SpreadFileType.LARGE.filename(rightIndex), publicationKey!!)
                }
            }
        }
    }

    /**
     * Each page gets its own timer, keyed by "customer/folderId", the catalog and the page number,
     * so a two-page spread opens two timers.
     */
    fun openSpreadTimers() {
        val leftIndex = spread?.pages?.leftPage ?: 0
        if (leftIndex > 0) {
            openSpreadTimer(StatisticsEngagementTimer.getSpreadTimerId("$customer/$folderId", catalog!!, leftIndex), leftIndex)
        }
        val rightIndex = spread?.pages?.rightPage ?: 0
        if (rightIndex > 0) {
            openSpreadTimer(StatisticsEngagementTimer.getSpreadTimerId("$customer/$folderId", catalog!!, rightIndex), rightIndex)
        }
    }

    private fun openSpreadTimer(timerId: String, page: Int) {
        // The context holds the publication key, the page number, the section number and name when
        // a section is known, and the orientation value from Configuration. It also carries the
        // open time.
        StatisticsEngagementTimer.openTimer(timerId, StatisticsContext(mutableMapOf("vl_param_publication_key" to publicationKey!!,
            "vl_value_page_number" to page.toString()
        ).apply {
            currentSection?.let {
                put("vl_value_section_number", it.number.toString())
                put("vl_value_section_name", it.displayName)
            }
            put("vl_value_orientation", resources.configuration.orientation)
        }, System.currentTimeMillis()))
    }

    /**
     * The ids are built exactly as in openSpreadTimers, so these calls close the same timers.
     */
    fun closeSpreadTimers() {
        val leftIndex = spread?.pages?.leftPage ?: 0
        if (leftIndex > 0) {
            closeSpreadTimer(StatisticsEngagementTimer.getSpreadTimerId("$customer/$folderId", catalog!!, leftIndex))
        }
        val rightIndex = spread?.pages?.rightPage ?: 0
        if (rightIndex > 0) {
            closeSpreadTimer(StatisticsEngagementTimer.getSpreadTimerId("$customer/$folderId", catalog!!, rightIndex))
        }
    }

    private fun closeSpreadTimer(timerId: String) {
        StatisticsEngagementTimer.closeTimer(timerId, System.currentTimeMillis(), "vl_event_page")
    }

    /**
     * Called only when the visibility actually changes. Becoming visible opens the timers and
     * sends an impression event for each URL hotspot on these pages. Article hotspots send no
     * impression.
     */
    protected fun onVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            openSpreadTimers()

            for (currentHotspot in currentHotspots) {
                if (spread?.pages?.leftPage == currentHotspot.page || spread?.pages?.rightPage == currentHotspot.page) {
                    if (currentHotspot is UrlPageHotspot) {
                        Core.statisticsCore.event(
                            mapOf(
                                "vl_event" to "vl_event_hotspot_impression",
                                "vl_param_publication_key" to publicationKey!!,
                                "vl_value_hotspot_id" to currentHotspot.url,
                                "vl_value_page_number" to currentHotspot.page.toString()
                            )
                        )
                    }
                }
            }
        } else {
            closeSpreadTimers()
        }

        // The image view is told the new state in both directions.
        mImageView?.setIsShowing(isVisible)
    }

    /**
     * Resolves the spread file names in the background and loads the spread image.
     */
    protected fun loadSpread() {
        // loadSpread may be called from whatever thread runs the publicationHasPages callback.
        // Posting to the main looper keeps the spinner change on the UI thread.
        mLoadSpreadTask = object : SpreadAsyncTask<Void, Void, Void>() {
            override fun onPreExecute() {
                super.onPreExecute()
                if (null != mSpreadLoadingProgress) {
                    Handler(Looper.getMainLooper()).post {
                        mSpreadLoadingProgress!!.visibility = View.VISIBLE
                    }
                }
            }

            override fun doInBackground(vararg params: Void?): Void? {
                // Done in the background because initFileNames checks for files on disk.
                initFileNames()
                return null
            }

            override fun onPostExecute(v: Void?) {
                super.onPostExecute(v)
                // When the image finishes loading, the listener hides the not-downloaded image and
                // the spinner.
                mSpreadFetcher?.loadImage(mImageFilename, mVectorFilename, getLoadingImage(), mImageView!!, object : SpreadWorker.OnImageLoadedListener {
                    override fun onImageLoaded() {
                        mSpreadNotDownloaded?.visibility = View.GONE
                        mSpreadLoadingProgress?.visibility = View.GONE
                    }
                })
                mImageView?.setImageSource(mImageFilename, mVectorFilename)

                if (mImageView != null) {
                    val spread = spread!!
                    // Gives a shared-element transition name per spread, such as "page_number_4"
                    // for left page 4.
                    mImageView!!.transitionName = "page_number_" + spread.pages.leftPage
                }

            }
        }
        // The pool executor lets loads from several fragments run in parallel.
        mLoadSpreadTask!!.executeOnExecutor(SpreadAsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun loadHotspots() {
        if (publicationKey == null) return
        // The lookup answers through a callback. If the data is null, the hotspots and section
        // stay unchanged.
        Core.publicationCore.lookupFullPublicationData(publicationKey!!) { fullPublicationData ->
            fullPublicationData?.pageHotspots?.let {
                // The image view gets the full hotspot list, while only this spread's hotspots are
                // kept here.
                mImageView!!.hotspots = it
                currentHotspots.clear()
                it.forEach {
                    if (spread?.pages?.leftPage == it.page || spread?.pages?.rightPage == it.page) {
                        currentHotspots.add(it)
                    }
                }
            }

            // This runs even when the data or its hotspots are null, using whatever
            // currentHotspots already holds.
            loadArticlePublicationContext(currentHotspots)

            fullPublicationData?.sections?.forEach {
                // A section is chosen when firstPage <= left page <= lastPage. Later matches
                // overwrite earlier ones. For example, left page 7 picks a section covering 5 to
                // 8.
                if (it.firstPage <= spread?.pages?.leftPage ?: 0 && it.lastPage >= spread?.pages?.leftPage ?: 0) {
                    currentSection = it
                }
            }

            // Hotspots are drawn only once a section supplies the size that scales them.
            if (currentSection != null) {
                mImageView!!.showHotspots(currentHotspots, currentSection!!.width, currentSection!!.height)
            }
        }
    }

    private fun loadArticlePublicationContext(hotspots: List<PageHotspot>, callback: (() -> Unit)? = null) {
        publicationKey?.let { publicationKey ->
            Core.articleCore.lookupArticlesByPublicationKey(publicationKey) {
                // The context is assigned before the callback runs, so a reload callback can read
                // it at once.
                articlePublicationContext = ArticlePublicationContext.buildFromArbitraryPageHotspots(hotspots, it)
                callback?.invoke()
            }
        }
    }

    /**
     * Returns the key at once if the current context has it. Otherwise it rebuilds the context
     * once and retries. If the context has never been built, it only logs.
     */
    internal fun getArticleKeyOrReload(articlePageHotspot: ArticlePageHotspot, callback: (String) -> Unit) {
        articlePublicationContext?.let { articlePublicationContext ->
            articlePublicationContext.getArticleKey(articlePageHotspot)?.let {
                callback(it)
                return
            }

            val errorMessage = "Unable to get the article key for hotspot with refId '" + articlePageHotspot.refId + "'."
            // Misses that arrive while a reload is running are logged and dropped, and their
            // callback is never called.
            if (reloadingArticlePublicationContext.getAndSet(true)) {
                Core.errorLog("$errorMessage Already reloading. Ignoring article.")
            } else {
                Core.errorLog("$errorMessage Reloading.")
                loadArticlePublicationContext(currentHotspots) {
                    Core.log("Reloaded.")
                    // The flag is cleared before the retry, so a later miss can start a new
                    // reload.
                    reloadingArticlePublicationContext.set(false)
                    // The retry reads the freshly built context. If the key is still missing, it
                    // logs and gives up without calling the callback.
                    this@SpreadDetailFragment.articlePublicationContext!!.getArticleKey(articlePageHotspot)?.let {
                        Core.log("Found article key for hotspot with refId '" + articlePageHotspot.refId + "' in second try")
                        callback(it)
                    } ?: Core.errorLog("Second try failed - giving up: " + errorMessage)
                }
            }
        } ?: Core.errorLog("articlePublicationContext is not initialized yet.")
    }

    /**
     * Compares the new state with the last known one, so a repeated signal does not open the
     * timers twice. For example, onResume and setUserVisibleHint(true) may both report true.
     */
    private fun handlePossibleVisibilityChange(newVis: Boolean) {
        if (newVis != isFragmentVisible) {
            onVisibilityChanged(newVis)
        }
        // Stored whether or not it changed.
        isFragmentVisible = newVis
    }

    protected fun getPhotoTapListener(): PhotoViewAttacher.OnPhotoTapListener? {
        return PhotoViewAttacher.OnPhotoTapListener { view, x, y ->
            Log.d("SpreadDetailFragment", "Photo tap at x=" + x + ", y=" + y)
            Log.d("SpreadDetailFragment", "Hotspots size: " + currentHotspots.size)
            val imageView = mImageView as SpreadRecyclingImageView
            val sectionWidth = currentSection!!.width
            // The tap comes as fractions of the shown page; the outlines below are in view pixels.
            val page = imageView.displayRect ?: RectF()
            val tapX = page.left + x * page.width()
            val tapY = page.top + y * page.height()
            var clickedHotspot: PageHotspot? = null
            currentHotspots.forEach {
                // On a multi-page image an odd page number gives 1, and its outline is shifted
                // right by the section width. For example, page 5 shifts and page 4 does not.
                val pageNumber = if (imageView.pageCount > 1) it.page % 2 else 0
                val pathPoints = imageView.getPathPoints(it)
                val translatedPathPoints = ArrayList<PointF>(pathPoints.size)
                for (point in pathPoints) {
                    val p = PointF(point.x, point.y)
                    p.x += (if (pageNumber > 0) sectionWidth else 0).toFloat()
                    // The shift is applied in source coordinates, before conversion to view pixels
                    // with the hotspot scale.
                    val coord = imageView.sourceToViewCoordForHotspots(p.x, p.y, imageView.mHotspotScale)
                    translatedPathPoints.add(coord)
                }
                if (isPointInsidePolygon(tapX, tapY, translatedPathPoints)) {
                    Log.d("SpreadDetailFragment", "Clicked hotspot path " + it.contour + ", ref " + it.content)
                    // When outlines overlap, the highest zPosition wins. Because of >=, a tie goes
                    // to the later hotspot in the list.
                    if (clickedHotspot == null || (it.zPosition >= clickedHotspot!!.zPosition)) {
                        clickedHotspot = it
                    }
                }
            }

            clickedHotspot?.let { clickedHotspot ->
                mImageView?.showPagehotspot(clickedHotspot)
                handleHotspotClick(clickedHotspot)
            }
        }
    }

    /**
     * URL hotspots send a click event and then navigate. Article hotspots navigate only after
     * their article key is found.
     */
    protected fun handleHotspotClick(hotspot: PageHotspot) {
        if (hotspot is UrlPageHotspot) {
            Core.statisticsCore.event(
                mapOf(
                    "vl_event" to "vl_event_hotspot_click",
                    "vl_param_publication_key" to publicationKey!!,
                    "vl_value_hotspot_id" to hotspot.url,
                    "vl_value_page_number" to hotspot.page.toString()
                )
            )

            if (hotspot.url.startsWith("vlinternal://")) {
                val temp = hotspot.url.split("//")
                // The prefix guarantees a "//", so the split yields at least two parts and temp[1]
                // exists.
                if (temp.isNotEmpty()) {
                    val temp2 = temp[1].split("=")
                    // Without an "=" in the remainder, nothing is opened.
                    if (temp2.size > 1) {
                        val uri = "Viewer:spread(page=${temp2[1]})"
                        Core.applicationCore.navigateTo(uri)
                    }
                }
            } else {
                // Every other URL opens in the web viewer.
                Core.applicationCore.navigateTo(NavigationHelper.buildViewerWWW(hotspot.url, "false"))
            }
        } else if (hotspot is ArticlePageHotspot) {
            getArticleKeyOrReload(hotspot) {
                Core.log("  navigateTo($publicationKey, $it)")
                Core.applicationCore.navigateTo(NavigationHelper.buildViewerArticle(publicationKey!!.urlValue(), it))
            }
        }
    }

    /*
     * Ray casting point-in-polygon test.
     * The last point of the list is not used as an edge start.
     */
    fun isPointInsidePolygon(pointX: Float, pointY: Float, polygonPoints: List<PointF>): Boolean {
        // An empty list or a single point skips the loop and returns false.
        val countPoints = polygonPoints.size
        var oddNodes = false
        var y1: Float
        var y2: Float
        var x2: Float
        var x1: Float
        var i = 0
        // j trails one position behind i, so each step tests the edge from point i to point j.
        var j = countPoints - 2
        while (i < countPoints - 1) {
            val point = polygonPoints[i]
            val point2 = polygonPoints[j]
            y1 = point.y
            y2 = point2.y
            x1 = point.x
            x2 = point2.x
            // The strict and non-strict comparisons exclude edges with y1 equal to y2, so the
            // division below never divides by zero.
            if (y1 < pointY && y2 >= pointY || y2 < pointY && y1 >= pointY)
                // For the list (0,0),(10,0),(10,10),(0,10),(0,0) and the point (5,5), only the
                // edge between (0,0) and (0,10) crosses at x = 0, left of 5, so the result is
                // true.
                if (x1 + (pointY - y1) / (y2 - y1) * (x2 - x1) < pointX)
                // every edge crossed by the horizontal ray to the left of the point toggles the result
                    oddNodes = !oddNodes
            j = i++
        }
        // an odd number of crossings means the point is inside the polygon
        return (oddNodes)
    }

    /**
     * Returns a bitmap only when mLoadingFilename is not empty. An OutOfMemoryError while decoding
     * leaves the result null.
     */
    private fun getLoadingImage(): Bitmap? {
        var result: Bitmap? = null
        if (mLoadingFilename.isNotEmpty()) {
            try {
                result = mSpreadFetcher?.processBitmap(mLoadingFilename, null)
            } catch (oom: OutOfMemoryError) {
            }
        }

        return result
    }

    override fun onDestroy() {
        super.onDestroy()

        // Closes the same per-page timers as closeSpreadTimers.
        val leftIndex = spread?.pages?.leftPage ?: 0
        if (leftIndex > 0) {
            closeSpreadTimer(StatisticsEngagementTimer.getSpreadTimerId("$customer/$folderId", catalog!!, leftIndex))
        }
        val rightIndex = spread?.pages?.rightPage ?: 0
        if (rightIndex > 0) {
            closeSpreadTimer(StatisticsEngagementTimer.getSpreadTimerId("$customer/$folderId", catalog!!, rightIndex))
        }

        // Clean up views.
        if (mImageView != null) {
            // Clearing the drawable stops the view from keeping the spread bitmap referenced.
            mImageView!!.setImageDrawable(null)
        }
    }

    fun getItemId(): Int {
        // Returns -1 when the fragment has no arguments. Otherwise it returns the stored spread's
        // id.
        var id = -1
        if (arguments != null) {
            id = (arguments!!.getParcelable<Spread>(EXTRA_SPREAD)!!).getId()
        }
        return id
    }

    override fun toString(): String {
        // Uses the stored spread's own text, or "null" when there is none.
        return if (arguments != null && arguments!!.getParcelable<Parcelable>(EXTRA_SPREAD) != null) {
            arguments!!.getParcelable<Parcelable>(EXTRA_SPREAD).toString()
        } else "null"
    }

    // Container Activity must implement this interface
    interface SpreadCallbackInterface {
        /**
         * Supplies the fetcher that onCreate stores and loadSpread uses to load images.
         */
        fun getSpreadFetcher(): SpreadFetcher?
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity
        // The hosting activity is cast to SpreadActivity to read its brand color, and then to
        // SpreadCallbackInterface.
        brandPrimaryColor = (activity as SpreadActivity).brandPrimaryColorString
        mCallback = try {
            activity as SpreadCallbackInterface?
        } catch (e: ClassCastException) {
            throw ClassCastException(
                activity!!.toString()
                        + " must implement SpreadCallbackInterface"
            )
        }
    }

    companion object {
        private const val EXTRA_SPREAD = "extra_spread"
        private const val FULL_DATA_CUSTOMER = "full_data_customer"
        private const val FULL_DATA_FOLDER_ID = "full_data_folder_id"
        private const val FULL_DATA_CATALOG_ID = "full_data_catalog_id"

        /**
         * Creates a [SpreadDetailFragment] for the given spread.
         *
         * @param catalog The publication the spread belongs to.
         * @param spread The spread to show.
         * @return A new instance of [SpreadDetailFragment]
         */
        @JvmStatic
        fun newInstance(catalog: FullPublicationData?, spread: Spread?): SpreadDetailFragment {
            // With a null catalog only the spread is stored, so the fragment has no publication
            // key and loads neither images nor hotspots.
            val f = SpreadDetailFragment()

            val args = Bundle()

            if (catalog != null) {
                args.putString(FULL_DATA_CUSTOMER, catalog.publicationData.customer)
                args.putLong(FULL_DATA_FOLDER_ID, catalog.publicationData.folderId)
                args.putLong(FULL_DATA_CATALOG_ID, catalog.publicationData.catalog)
            }

            // The spread is stored even when null, and onCreate then reads back a null spread.
            args.putParcelable(EXTRA_SPREAD, spread)

            f.arguments = args
            return f
        }
    }

}
