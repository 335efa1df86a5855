/*
 * Shows one publication's spreads in a ViewPager2 pager and keeps the pager, a download progress
 * bar and a saved bookmark page in step. onCreate reads the publication key and page from saved
 * state or intent extras, loads the bookmark, logs a statistics event and updates the viewer
 * configuration for the top bar. After the configuration update and theme helper, it sets the
 * layout and calls continueOnCreate, which builds the SpreadFetcher and posts adapter setup to the
 * main thread once full publication data arrives. PublicationCore download callbacks drive the
 * progress bar, and the page change callback prioritizes downloads of the settled spread. New
 * intents and configuration changes rebuild the adapter and restore the position through
 * handleOpenOnSpread, and onPause writes the current left page into a global preference map.
 */
package com.velrotor.hybrid.spread

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2
import com.velrotor.core.Core
import com.velrotor.core.PublicationCore
import com.velrotor.core.publication.DownloadData
import com.velrotor.core.publication.FullPublicationData
import com.velrotor.core.publication.PagePriorityDirection
import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.util.ThemeColor
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.ViewerCompatActivity
import com.velrotor.hybrid.applyBackgroundTheme
import java.io.Serializable
import java.util.LinkedHashMap

/**
 * SpreadActivity
 *
 * Looks up the full publication data for the given publication key and renders its spreads into a ViewPager.
 * This class utilizes SpreadAdapter for fetching and displaying the spreads.
 */
class SpreadActivity : ViewerCompatActivity(), SpreadDetailFragment.SpreadCallbackInterface,
    PublicationCore.ChangeListener {

  /**
   * Last full publication data delivered by a lookup; kept so onConfigurationChanged can rebuild
   * the adapter without looking it up again.
   */
  private var mCatalog: FullPublicationData? = null

  private var mAdapter: SpreadAdapter? = null
  private var mPager: ViewPager2? = null
  private var publicationKey: PublicationKey? = null
  /**
   * Page to open: the "page" string from saved state or intent when above 1, otherwise a positive
   * bookmark, otherwise 1; continueOnCreate moves the pager to its spread last.
   */
  private var page = 0

  private var mSpreadFetcher: SpreadFetcher? = null
  private var mDownloadProgressBar: ProgressBar? = null
  /**
   * Turn direction from the latest page selection, passed to prioritizePageDownload when the
   * scroll settles.
   */
  private var direction = PagePriorityDirection.INDIFFERENT
  /**
   * True while a download of this publication is under way; only then does a settled scroll
   * reprioritize page downloads.
   */
  private var downloading = false
  /**
   * Set in onConfigurationChanged from the current spread; makes handleOpenOnSpread build an
   * "interstitial" spread instead of a "page" spread for a page number.
   */
  private var showingInterstitial = false

  /**
   * Events for other publications are ignored. The visibility change is posted to the main looper
   * so it runs on the UI thread; any status other than DOWNLOADING hides the bar and clears the
   * flag.
   */
  override fun downloadStatusChanged(publicationKey: PublicationKey, status: DownloadData.Status) {
    if (publicationKey != this.publicationKey) {
      return
    }

    Log.d("SpreadActivity", "downloadStatusChanged $publicationKey $status")
    Handler(Looper.getMainLooper()).post {
      if (status == DownloadData.Status.DOWNLOADING) {
        downloading = true
        Log.d("SpreadActivity", "downloadStatusChanged View.VISIBLE")
        mDownloadProgressBar?.visibility = View.VISIBLE
      } else {
        downloading = false
        Log.d("SpreadActivity", "downloadStatusChanged View.GONE")
        mDownloadProgressBar?.visibility = View.GONE
      }
    }
  }

  /**
   * Progress is in permille, matching the bar's max of 1000 from setupDownloadProgressBar, so 250
   * fills a quarter. A progress event while the bar is GONE means a download runs, so the flag is
   * set and the bar shown.
   */
  override fun downloadProgressChanged(publicationKey: PublicationKey, permille: Int) {
    if (publicationKey != this.publicationKey) {
      return
    }

    Log.d("SpreadActivity", "downloadProgressChanged permille: $permille")
    if (mDownloadProgressBar?.visibility == View.GONE) {
      downloading = true
      Handler(Looper.getMainLooper()).post {
        mDownloadProgressBar?.visibility = View.VISIBLE
      }
    }
    // The animated setProgress overload exists only from API 24 (N).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      mDownloadProgressBar?.setProgress(permille, true)
    } else {
      mDownloadProgressBar?.progress = permille
    }
  }

  override fun listChanged() {
    Log.d("SpreadActivity", "listChanged")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Only non-tablets get an unspecified orientation, so the screen follows the device rotation.
    if (!ScreenUtility.isTablet()) {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    // Registers for the download and list callbacks above.
    Core.publicationCore.registerChangeListener(this)

    window.setSharedElementsUseOverlay(false)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // Saved state wins over the intent so a recreated activity reopens the same publication and
    // page; without saved state the intent must carry extras.
    val publicationKeyString = if (savedInstanceState != null) savedInstanceState.getString("publicationKey") else intent.extras!!.getString("publicationKey")
    val page = if (savedInstanceState != null) savedInstanceState.getString("page") else intent.extras!!.getString("page")

    // A missing or empty viewerId is only logged; creation continues.
    if (viewerId == null || viewerId == "") {
      Core.errorLog("SpreadActivity created with missing viewerId")
    }

    if (publicationKeyString != null) {
      publicationKey = PublicationKey.fromUrlValue(publicationKeyString)
    }
    Core.log("SpreadActivity: $publicationKey")

    // Reads the bookmark keyed by publicationKey, so it must follow the assignment above.
    loadCurrentPage()

    // Example: "page" = "5" gives 5; "1" or absent gives the bookmark when above 0 (say 12), else
    // 1.
    this.page = if (page != null && page.toInt() > 1) {
      page.toInt()
    } else {
      if (bookmarkedPage != null && bookmarkedPage!! > 0) bookmarkedPage!! else 1
    }

    // Registered before the asynchronous lookups; onDestroy unregisters the same instance.
    registerReceivers()

    // The layout, top bar and pager are only set up when a publication key was found.
    if (publicationKey != null) {
      Core.statisticsCore.event(mapOf(
          "vl_event" to "vl_event_publication",
          "vl_param_publication_key" to publicationKey,
          "vl_value_page_number" to this.page.toString()
      ) as Map<String, Any>)

      Core.articleCore.lookupArticleKeysByPublicationKey(publicationKey!!) { articleKeys ->
        val pageoverviewNode = mapOf(
            "NavigationPoint" to "Viewer:container(containerId=$viewerId" +
                                 "PageOverViewContainer, animation=up)",
            "Text" to "PageOverview",
            "Icon" to "content_pages",
            "Color" to "{Theme|top_bar_element_color}"
        )

        // With no articles the top bar gets an extra page overview navigation node; otherwise only
        // the publication key is written to the configuration.
        val updateMap: Map<String, Any?> = if (articleKeys.isEmpty()) {
          Core.log("Spread create top bar without article list")
          mapOf(
              "publicationKey" to publicationKeyString,
              "TopBarNavigationModule.Navigation" to listOf(pageoverviewNode))
        } else {
          Core.log("Spread create top bar with article list")
          mapOf("publicationKey" to publicationKeyString)
        }

        // Order matters: the pager and progress bar views exist only after setContentView, and
        // continueOnCreate looks them up. The top bar node falls back to "Root" without a
        // viewerId.
        Core.configurationCore.updateConfigurationAtId(viewerId.toString(), updateMap) {
          withThemeHelperAvailable {
            setContentView(R.layout.activity_spread)
            createTopBarWithNode(viewerId ?: "Root")
            continueOnCreate(savedInstanceState)
          }
        }
      }
    }
  }

  /**
   * Holds the registered receiver so onDestroy unregisters that object; the getter builds a new
   * one on each read.
   */
  private var mSpreadChangeReceiver: BroadcastReceiver? = null

  private fun registerReceivers() {
    val broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
    // Read once because each read of the getter returns a fresh receiver.
    val spreadChangeReceiver = spreadChangeReceiver
    mSpreadChangeReceiver = spreadChangeReceiver

    // Registers the spread change receiver for the spread actions
    val filter = IntentFilter()
    // Four actions are registered, but the receiver below acts only on REMOVE_SPREAD.
    filter.addAction(NEXT_SPREAD)
    filter.addAction(PREVIOUS_SPREAD)
    filter.addAction(REMOVE_SPREAD)
    filter.addAction("com.velrotor.reader.action.ZOOMED_SPREAD")
    broadcastManager.registerReceiver(spreadChangeReceiver, filter)
  }

  /**
   * Any function whose parameters hold an integer "page" jumps to the adapter's position for that
   * page without animation, posted to the main thread; otherwise the call goes to the superclass.
   */
  override fun handleViewerFunction(function: String, parameters: Map<String, String>) {
    parameters["page"]?.toIntOrNull()?.let { nextPage ->
      Handler(Looper.getMainLooper()).post {
        mPager?.setCurrentItem(mAdapter?.getSpreadPositionForPage(nextPage)!!, false)
      }
    } ?: super.handleViewerFunction(function, parameters)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      // The home (up) button closes the viewer.
      android.R.id.home -> {
        finish()
        return true
      }
      else -> {
        return super.onOptionsItemSelected(item)
      }
    }
  }

  internal fun continueOnCreate(savedInstanceState: Bundle?) {
    Core.applicationCore.addViewerToStack("spread", this)

    // Decide screen width and height to decide how large the image
    // should be, in case the device may need to resize the image:
    // Getting the screen real dimensions
    val displayMetrics = DisplayMetrics()
    val windowHeight: Int
    val windowWidth: Int
    // API 30 and above read the current window bounds; older versions read the default display
    // metrics.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      windowHeight = windowManager.currentWindowMetrics.bounds.height()
      windowWidth = windowManager.currentWindowMetrics.bounds.width()
    } else {
      windowManager.defaultDisplay.getMetrics(displayMetrics)
      windowHeight = displayMetrics.heightPixels
      windowWidth = displayMetrics.widthPixels
    }

    val mTargetContext: Context = this
    val dataFolder = "spreads"

    // Memory cache takes 0.25 as its size percent; the disk cache size passed is 50 * 1024 * 1024
    // = 52,428,800; compression quality is 100.
    val memPercent = 0.25f
    val maxDiskCacheSizeMB = 50 * 1024 * 1024

    val cacheParams = SpreadCache.ImageCacheParams(mTargetContext, dataFolder)
    cacheParams.setMemCacheSizePercent(memPercent)
    cacheParams.setDiskCacheSize(maxDiskCacheSizeMB)
    cacheParams.setCompressQuality(100)

    // Creates the memory cache for glyphs
    val glyphParams = GlyphCache.GlyphCacheParams()
    glyphParams.memCacheSize = 6

    // Setting up mSpreadFetcher
    mSpreadFetcher = SpreadFetcher(windowWidth, windowHeight, mTargetContext)
    mSpreadFetcher!!.addImageCache(cacheParams)
    mSpreadFetcher!!.addGlyphCache(fragmentManager, glyphParams)
    mSpreadFetcher!!.imageFadeIn = false

    // Retrieves the catalog data for this publication. Sets up the ViewPager.
    if (publicationKey != null) {
      // A null result leaves the pager without an adapter. On data, the "spread" local lock is
      // released and the adapter is built and attached on the main thread.
      Core.publicationCore.lookupFullPublicationData(publicationKey!!) { data ->
        data?.let {
          Core.log("SpreadActivity: continueOnCreate got publication: $data adding SpreadAdapter")
          Core.applicationCore.navigateTo("Application:releaseLocalLock(lock=spread)")
          Handler(Looper.getMainLooper()).post {
            mCatalog = data
            mAdapter = SpreadAdapter(this, data, resources)
            mPager = findViewById(R.id.pager)
            mPager?.applyBackgroundTheme("#EDEDED")
            // Handle pages to open on
            handleOpenOnSpread(intent, savedInstanceState)

            // Enable more images rendered in memory for large heap devices
            val maxHeapMemoryMB = Runtime.getRuntime().maxMemory() / 1024 / 1024
            // Example: a 256 MB heap keeps 2 off-screen spreads on each side, a 96 MB heap keeps
            // 1.
            val offscreenPageLimit = if (maxHeapMemoryMB >= 128) 2 else 1
            mPager?.adapter = mAdapter
            mPager?.offscreenPageLimit = offscreenPageLimit
            mPager?.registerOnPageChangeCallback(pageChangeListener)
            // Runs after the adapter is attached, so this.page decides the final starting
            // position.
            mPager?.setCurrentItem(mAdapter?.getSpreadPositionForPage(page)!!, false)
          }
        }
      }
    }
    // Turns off the opening animation: API 34 and above use overrideActivityTransition, older
    // versions overridePendingTransition.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0)
    } else {
      @Suppress("DEPRECATION")
      overridePendingTransition(0, 0)
    }
  }

  override fun ready() {
    setupDownloadProgressBar()
  }

  /**
   * Left page recorded while in landscape on a "page" spread; handleOpenOnSpread uses it to reopen
   * that page on its own.
   */
  private var mLastPortraitPage: Int? = 0

  /**
   * Picks the start spread in order: a positive page number from saved state or intent, then an
   * EXTRA_SPREAD spread, then the bookmark, then page 1.
   */
  private fun handleOpenOnSpread(intent: Intent?, savedInstanceState: Bundle?) {
    Core.log("SpreadActivity: handleOpenSpread")

    // The extra Spread object and the pageToOpenOnStart variable may differ, because orientation flips require
    // keeping of the current visible page in case a user has flipped a spread to a page.
    // If extraPageToOpenOnStart is set and ExtraSpread is a spread, the focus must be on extraPageToOpenOnStart:
    var pageToOpenOnStart = intent?.getIntExtra(PAGE_TO_OPEN_ON_START, 0) ?: 0
    // Saved state replaces the intent value even when it holds no entry, giving 0.
    if (savedInstanceState != null) {
      pageToOpenOnStart = savedInstanceState.getInt(PAGE_TO_OPEN_ON_START, 0)
    }

    // Then we first focus on this, if it's > 0:
    val extraSpreadToStartOn: Spread
    if (pageToOpenOnStart > 0) {
      extraSpreadToStartOn = if (showingInterstitial) Spread("interstitial", pageToOpenOnStart, 0) else Spread("page", pageToOpenOnStart, 0)
      // The page number is consumed so the same intent does not force it again.
      intent?.removeExtra(PAGE_TO_OPEN_ON_START)
    } else {
      var extraSpread: Spread? = intent?.getParcelableExtra(EXTRA_SPREAD)
      if (savedInstanceState != null) {
        extraSpread = savedInstanceState.getParcelable(EXTRA_SPREAD)
      }
      extraSpreadToStartOn = if (extraSpread == null) {
        (bookmarkedPage ?: 0).let { if (it > 0) Spread("page", it, 0) else Spread("page", 1, 0) }
      } else {
        // The intent is read after saved state, so when an intent is passed its value (0 if
        // absent) wins.
        if (savedInstanceState != null) {
          mLastPortraitPage = savedInstanceState.getInt(EXTRA_SPREAD_LAST_PORTRAIT_PAGE, 0)
        }
        if (intent != null) {
          mLastPortraitPage = intent.getIntExtra(EXTRA_SPREAD_LAST_PORTRAIT_PAGE, 0)
        }
        // Example: last portrait page 5 and a "page" spread whose right page is 5 becomes left 5,
        // right 0, opening page 5 alone.
        if (mLastPortraitPage != null && mLastPortraitPage!! > 0 && "page" == extraSpread.type && extraSpread.pages.rightPage == mLastPortraitPage) {
          extraSpread.pages.leftPage = mLastPortraitPage!!
          extraSpread.pages.rightPage = 0
        }
        extraSpread
      }
    }

    openSpread(extraSpreadToStartOn)
  }

  /**
   * Max 1000 matches the permille progress; the bar is tinted with the brand primary color.
   */
  private fun setupDownloadProgressBar() {
    mDownloadProgressBar = findViewById<ProgressBar>(R.id.download_progress)
    val themeColor = themeHelper?.getThemeColor(ThemeColor.BRAND_PRIMARY)
    mDownloadProgressBar?.progressDrawable?.setTint(NativeMapper.getColor(themeColor))
    mDownloadProgressBar?.max = 1000
    mDownloadProgressBar?.progress = 0
  }

  /**
   * Moves the pager to the given spread.
   */
  private fun openSpread(requestedSpread: Spread) {
    // Does nothing until both adapter and pager exist.
    if (mAdapter == null || mPager == null) {
      return
    }
    // A negative position from the adapter is skipped, and the pager only moves when the position
    // differs, without animation.
    val spreadPosition = mAdapter?.getPositionForSpread(requestedSpread) ?: 0
    if (spreadPosition >= 0 && (mPager == null || spreadPosition != mPager?.currentItem)) {
      mPager?.setCurrentItem(spreadPosition, false)
    }
  }

  /**
   * @return the page change callback, which keeps
   * track of the currently visible spread
   */
  private val pageChangeListener: ViewPager2.OnPageChangeCallback
    get() = object : ViewPager2.OnPageChangeCallback() {
      var mPagePosition = 0
      var mPreviousPage = 0
      var mIsPagePositionChanged = false
      private var mInitialSelection = true

      // Direction compares with the last position: 3 to 4 is forwards, 4 to 2 backwards, equal is
      // indifferent. The first selection compares against 0.
      override fun onPageSelected(position: Int) {
        mIsPagePositionChanged = true
        // Here it is calculated if the user has turned left or right:
        if (position > mPreviousPage) {
          direction = PagePriorityDirection.FORWARDS
        } else if (position < mPreviousPage) {
          direction = PagePriorityDirection.BACKWARDS
        } else {
          direction = PagePriorityDirection.INDIFFERENT
        }

        mPagePosition = position
        if (mInitialSelection) {
          mInitialSelection = false
        }
        mPreviousPage = position
      }

      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
      // Work waits until scrolling settles after a selection. While downloading, the right then
      // left page of the spread (when above 0) are prioritized; the adapter is then told the
      // position, and the flag is cleared so later idle states do not repeat it.
      override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager2.SCROLL_STATE_IDLE && mIsPagePositionChanged) {
          // Prioritizes the download of the pages of the selected spread
          if(downloading) {
            val spread = mAdapter!!.getSpreadForPosition(mPagePosition)
            val pages = spread!!.pages
            if (pages.rightPage > 0) {
              Core.publicationCore.prioritizePageDownload(
                  publicationKey!!, pages.rightPage, direction)
            }
            if (pages.leftPage > 0) {
              Core.publicationCore.prioritizePageDownload(
                  publicationKey!!, pages.leftPage, direction)
            }
          }
          mAdapter!!.positionSelected(mPagePosition)
          mIsPagePositionChanged = false
        }
      }
    }

  /**
   * Updates key, page and brand color from the new extras, which must be present, then reloads the
   * publication and swaps the adapter.
   */
  override fun onNewIntent(intent: Intent) {
    Core.log("SpreadActivity: onNewIntent")
    super.onNewIntent(intent)
    intent.extras!!.getString("publicationKey")?.let {
      publicationKey = PublicationKey.fromUrlValue(it)
    }
    if (intent.extras!!.getString("page") != null) {
      page = intent.extras!!.getString("page")!!.toInt()
    }
    if (intent.extras!!.getString("brandPrimaryColor") != null) {
      brandPrimaryColorString = intent.extras!!.getString("brandPrimaryColor")
    }
    if (publicationKey != null) {
      Core.publicationCore.lookupFullPublicationData(publicationKey!!) { data ->
        data?.let {
          Core.log("SpreadActivity: onNewIntent got full publication $data adding SpreadAdapter")
          Handler(Looper.getMainLooper()).post {
            mCatalog = data
            // The old adapter is detached first; the position is resolved on the new adapter
            // before it is attached.
            mPager?.adapter = null
            mAdapter = SpreadAdapter(this, data, resources)
            handleOpenOnSpread(intent, null)
            mPager?.adapter = mAdapter
          }
        }
      }
    }
  }

  private val isInLandscape: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

  /**
   * Adjust the fetched images.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    Core.log("SpreadActivity: onConfigurationChanged")
    super.onConfigurationChanged(newConfig)
    if (mSpreadFetcher != null) {
      mSpreadFetcher!!.clearMemCache()
      mSpreadFetcher!!.closeCache()

      // Calculate window size:
      val displayMetrics = DisplayMetrics()
      val windowHeight: Int
      val windowWidth: Int
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        windowHeight = windowManager.currentWindowMetrics.bounds.height()
        windowWidth = windowManager.currentWindowMetrics.bounds.width()
      } else {
        // Code for older api
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Calculate window height and width
        windowHeight = displayMetrics.heightPixels
        windowWidth = displayMetrics.widthPixels
      }

      // Update spreadfetcher image size
      mSpreadFetcher!!.setImageSize(windowWidth, windowHeight)
    }

    // This intent is built only to reuse handleOpenOnSpread for restoring the position after the
    // adapter is recreated. A null page makes getIntExtra fall back to 0.
    val intent = Intent()
    // Unadjusted current spread, while currentSpread and currentPageNumber step back one position
    // when the current spread is not a "page" spread.
    val previousSpread = mAdapter?.getSpreadForPosition(mPager!!.currentItem)
    intent.putExtra(EXTRA_SPREAD, currentSpread as Parcelable?)
    // When positive, this page number takes precedence over EXTRA_SPREAD in handleOpenOnSpread.
    intent.putExtra(PAGE_TO_OPEN_ON_START, currentPageNumber as Serializable?)

    // Uses the unadjusted spread, so an interstitial on screen keeps the "interstitial" type when
    // reopening.
    showingInterstitial = getSpread()?.type == "interstitial"
    // Remembers the last portrait page
    if (isInLandscape && "page" == previousSpread?.type) {
      mLastPortraitPage = previousSpread!!.pages.leftPage
      intent.putExtra(EXTRA_SPREAD_LAST_PORTRAIT_PAGE, mLastPortraitPage as Serializable?)
    }

    // Both branches restore the position; only with adapter and catalog present is the adapter
    // rebuilt for the new resources.
    if (mAdapter != null && mCatalog != null) {
      // Recreates the adapter for the new configuration
      Core.log("SpreadActivity: onConfigurationChanged adding SpreadAdapter")
      mAdapter = SpreadAdapter(this, mCatalog!!, resources)

      // NB: Must reconfigure so that we remain focused to the current spread:
      mPager?.adapter = mAdapter
      handleOpenOnSpread(intent, null)
    } else {
      // handle orientation change:
      handleOpenOnSpread(intent, null)
    }
  }

  /**
   * Called before the activity is potentially destroyed.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    // Removing these entries keeps the framework from restoring fragments and the view hierarchy;
    // the position is restored from the values below.
    super.onSaveInstanceState(outState)
    outState.remove("android:support:fragments")
    outState.remove("android:viewHierarchyState")

    val currentSpread = mAdapter?.getSpreadForPosition(mPager!!.currentItem)
    outState.putParcelable(EXTRA_SPREAD, currentSpread)
    outState.putString("publicationKey", publicationKey?.urlValue())
    // Stored as a string because onCreate reads it with getString; falls back to the page field
    // with no page spread.
    outState.putString("page", (currentPageNumber ?: page).toString())

    // Remembers the last portrait page
    if (isInLandscape && "page" == (currentSpread?.type)) {
      mLastPortraitPage = currentSpread!!.pages.leftPage
    }
    // Only a positive last portrait page is saved.
    if (mLastPortraitPage != null && mLastPortraitPage!! > 0) {
      outState.putInt(EXTRA_SPREAD_LAST_PORTRAIT_PAGE, mLastPortraitPage!!)
    }
  }

  override fun onResume() {
    super.onResume()
    mSpreadFetcher?.exitTasksEarly = false
  }

  /**
   * The bookmark is written every time the activity leaves the foreground.
   */
  override fun onPause() {
    super.onPause()
    mSpreadFetcher?.flushCache()
    bookmarkCurrentPage()
  }

  /**
   * Caches and the receiver are released before the superclass teardown.
   */
  override fun onDestroy() {
    if (mSpreadFetcher != null) {
      mSpreadFetcher!!.clearMemCache()
      mSpreadFetcher!!.closeCache()
    }
    mSpreadChangeReceiver?.let {
      LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(it)
    }
    super.onDestroy()
  }

  /**
   * Bookmarked left page; null when the preference holds no entry for this publication.
   */
  private var bookmarkedPage:Int? = 0

  /**
   * To enable automatic page set upon onCreate,
   * the page the user is about to leave is stored in a global dictionary
   */
  @Suppress("UNCHECKED_CAST")
  private fun bookmarkCurrentPage() {
    // Writes only once the catalog is loaded and the adjusted spread is a "page" spread. The whole
    // map is read, updated under the key's url value and written back, so other publications'
    // entries are kept; a missing map starts empty.
    val pageSpread = pageSpread

    if(mCatalog != null) {
      var pageDict: MutableMap<String, Any>?
      if (pageSpread?.type.equals("page")) {
        bookmarkedPage = pageSpread?.pages?.leftPage
        pageDict = Core.applicationCore.readGlobalPreference("CurrentPageForPublicationKey") as? MutableMap<String, Any>
        if (pageDict == null) {
          pageDict = LinkedHashMap()
        }
        pageDict!![publicationKey!!.urlValue()] = bookmarkedPage!!
        Core.applicationCore.writeGlobalPreference("CurrentPageForPublicationKey", pageDict)
      }
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun loadCurrentPage() {
    // A missing map or entry leaves bookmarkedPage null.
    val dict = Core.applicationCore.readGlobalPreference("CurrentPageForPublicationKey") as? Map<String, Any>
    val page = dict?.get(publicationKey!!.urlValue()) as Long?
    bookmarkedPage = page?.toInt()
  }

  /**
   * @return the left page number of the current page spread
   */
  private val currentPageNumber: Int?
    get() {
      val pageSpread = pageSpread
      return pageSpread?.pages?.run { leftPage } ?: null
    }

  /**
   * @return the current page spread
   */
  private val currentSpread: Spread?
    get() = pageSpread

  /**
   * @return the current spread, or the one before it if the current spread is not a page spread
   */
  private val pageSpread: Spread?
    get() {
      // Example: an interstitial at position 7 yields the spread at position 6. The pager must
      // exist.
      var pageSpread: Spread? = mAdapter?.getSpreadForPosition(mPager!!.currentItem)
      if (pageSpread != null && "page" != pageSpread.type) {
        pageSpread = mAdapter?.getSpreadForPosition(mPager!!.currentItem - 1)
      }
      return pageSpread
    }

  /**
   * Returns the spread at the pager position with no stepping back, unlike pageSpread.
   */
  fun getSpread(): Spread? {
    val spread: Spread? = mAdapter?.getSpreadForPosition(mPager!!.currentItem)
    return spread
  }

  private val spreadChangeReceiver: BroadcastReceiver
    get() = object : BroadcastReceiver() {
      // Removes the spread carried in the "spread" extra from the adapter; nothing happens without
      // it.
      override fun onReceive(context: Context?, intent: Intent) {
        if (REMOVE_SPREAD == intent.action) {
          val spread = intent.getParcelableExtra<Spread>("spread")
          if (spread != null) {
            mAdapter!!.removeSpread(spread)
          }
        }
      }
    }

  /**
   * Null until continueOnCreate has run.
   */
  override fun getSpreadFetcher(): SpreadFetcher? {
    return mSpreadFetcher
  }

  /**
   * Action and extra keys shared by the intents, bundles and broadcasts handled above.
   */
  companion object {
    const val PREVIOUS_SPREAD = "com.velrotor.reader.action.PREVIOUS_SPREAD"
    const val NEXT_SPREAD = "com.velrotor.reader.action.NEXT_SPREAD"
    const val REMOVE_SPREAD = "com.velrotor.reader.action.REMOVE_SPREAD"
    const val PAGE_TO_OPEN_ON_START = "com.velrotor.reader.action.PAGE_TO_OPEN_ON_START"
    private const val EXTRA_SPREAD_LAST_PORTRAIT_PAGE = "extra_spread_last_portrait_page"
    const val EXTRA_SPREAD = "extra_spread"
  }
}
