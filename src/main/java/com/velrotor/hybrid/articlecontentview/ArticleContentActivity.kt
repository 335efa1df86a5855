/*
 * Shows one or more articles inside a WebView that runs a locally stored article engine, and
 * passes messages between native code and the page's JavaScript. onCreate reads a publication key
 * and article keys from the intent and looks the articles up through Core.articleCore. The lookup
 * callback sorts them and builds the views on the UI thread, then loads the engine file into the
 * WebView. Native state such as options, dark mode, bookmarks and playlist entries is sent to the
 * page as JSON through window.postMessage, and the page replies through the JsBridge interface. An
 * engagement timer runs per article: trackNewArticle opens it and it is closed again when another
 * article is tracked, when the user leaves, or on destroy.
 */
package com.velrotor.hybrid.articlecontentview

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.velrotor.core.ArticleViewContentCore
import com.velrotor.core.Core
import com.velrotor.core.StatisticsContext
import com.velrotor.core.StatisticsEngagementTimer
import com.velrotor.core.db.ArticleContent
import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.publication.TitleKey
import com.velrotor.core.util.ThemeColor
import com.velrotor.hybrid.AnimationObject
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.ViewerCompatActivity
import com.velrotor.hybrid.module.navigationBar.ViewerTopBar

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.ObjectOutputStream
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The views and the WebView exist only after onCreateSetupViews has run, so members that touch
 * progressBar or articleContentWebview must not be called before the article data has loaded.
 */
class ArticleContentActivity : ViewerCompatActivity() {
    /**
     * The same key goes to AnimationObject.createEnter in onCreate and to finishExit in finish, so
     * the enter and exit animations match.
     */
    private var animation = "up"
    private lateinit var progressBar: ProgressBar
    private var titleKey: TitleKey? = null
    /**
     * Holds the article to show, and also the target of the audio dialog buttons. It is set from
     * the intent in onCreate and replaced by openAudioDialog.
     */
    private var articleKey: String? = null
    private var audioDialog: LinearLayout? = null
    private var audioDialogLightmodeBackground: Drawable? = null
    private var audioDialogDarkmodeBackground: Drawable? = null
    private var audioDialogPartDarkmodeBackground: Drawable? = null
    private var audioDialogPartLightmodeBackground: Drawable? = null
    private var audioDialogTitle: TextView? = null
    private var audioDialogCloseButton: ImageButton? = null
    private var playAudio: RelativeLayout? = null
    private var playAudioTextView: TextView? = null
    private var addToPlaylist: RelativeLayout? = null
    private var addToPlaylistTextView: TextView? = null
    /**
     * Set only in the single-article path of onCreate, and only while still null, as the article's
     * time formatted dd-MM-yyyy.
     */
    protected var published: String? = null
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Key of the article whose engagement timer is open. An empty string means the key is parked
     * with no timer to close, and null means tracking has ended in onDestroy.
     */
    var oldArticleKey: String? = null
    private var update_google: LinearLayout? = null
    private var update_google_description_view: TextView? = null
    private var update_google_link_view: TextView? = null
    private var update_google_title_view: TextView? = null

    var source = ""
    var restartingActivity = false

    protected var customer: String? = null
    protected var catalogId = 0L
    protected var fromTeaser = false
    protected var isBookmark = false
    /**
     * Filled by the lookup callbacks with the sorted result. getArticle and getContentJson read
     * it, so it stays empty until a lookup completes.
     */
    protected var articles: List<ArticleContent> = listOf()
    /**
     * Searched by getArticle after articles, and forwarded to the restarted activity under
     * EXTRA_ARTICLES.
     */
    internal var bookmarkedarticles: List<ArticleContent> = listOf()
    protected var publicationKey: PublicationKey? = null
    /**
     * Assigned only in onCreateSetupViews, so sendDataToWebView throws
     * UninitializedPropertyAccessException if it runs earlier.
     */
    lateinit var articleContentWebview: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Core.log("ArticleContent: onCreate")
        // Phones are locked to portrait, while tablets keep free rotation.
        if (!ScreenUtility.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        overridePendingTransition(AnimationObject.createEnter(animation), AnimationObject.createExit())
        sharedPreferences = getSharedPreferences(ARTICLE_PREFERENCES, Context.MODE_PRIVATE)

        // Expected form is customer/catalogId with a numeric id. For example "acme/123" gives
        // customer "acme" and catalogId 123. An empty or missing extra leaves publicationKey null
        // and catalogId 0.
        val publicationKeyString = intent?.extras?.getString("publicationKey", "") ?: ""
        if (publicationKeyString != "") {
            customer = publicationKeyString.substring(0, publicationKeyString.indexOf("/"))
            catalogId = publicationKeyString.substring(publicationKeyString.indexOf("/") + 1, publicationKeyString.length).toLong()
            publicationKey = PublicationKey(customer as String, catalogId)
        }

        // titleKey is set only when this callback runs. Until then, loadArticleEngine and
        // getContentJson use a fixed fallback title key.
        publicationKey?.let { key ->
            Core.publicationCore.lookupPublicationData(key) { data ->
                Core.log("ArticleContentActivity got publicationData $data")
                titleKey = data?.titleKey
            }
        }

        val articleKeyFromIntent = intent?.extras?.getString("articleKey")

        // Space separated list of article keys
        val articleKeysString = intent?.extras?.getString("articleKeys", "") ?: ""
        // Splits on single spaces, so "a b c" gives ["a", "b", "c"]. A double space yields an
        // empty key in the list.
        val articleKeys = if (articleKeysString != "") articleKeysString.split(" ") else null

        articleKeys?.let { cs ->
            if (cs.isNotEmpty()) {
                // The explicit articleKey extra wins, and the first listed key is used otherwise.
                articleKey = articleKeyFromIntent ?:  cs.first()

                Core.articleCore.lookupArticlesByKeys(cs) { newArticles ->
                    articles = sortArticles(newArticles)

                    onCreateDataLoaded()
                }
                // Each branch returns after starting its lookup, so the views are built exactly
                // once, by that lookup's callback, and not again by the fallthrough at the end.
                return
            }
        }

        // Used only when no key list was given. It loads every article of the publication and
        // shows the intent's articleKey, which may be null.
        if (publicationKey != null && articles.isEmpty()) {
            articleKey = articleKeyFromIntent

            Core.articleCore.lookupArticlesByPublicationKey(publicationKey!!) { newArticles ->
                articles = sortArticles(newArticles)

                onCreateDataLoaded()
            }
            return
        }

        // Used with neither a key list nor a publication. A blank key falls through to building
        // the views with no articles.
        articleKeyFromIntent?.let { key ->
            if (key.isNotBlank()) {
                Core.articleCore.lookupArticleByKey(key) { article ->
                    article?.let {
                        articles = listOf(it)
                        articleKey = key

                        if (published == null) {
                            // Date takes epoch milliseconds, and SimpleDateFormat without a time
                            // zone uses the device default. For example, 0 in a UTC zone gives
                            // "01-01-1970".
                            val sdf = SimpleDateFormat("dd-MM-yyyy")
                            published = sdf.format(Date(article.published))
                        }
                    }

                    // Runs even when the article is not found, so the views are still built, with
                    // an empty article list.
                    onCreateDataLoaded()
                }
                return
            }
        }

        // Reached only when no lookup was started. The views are built at once and articles stays
        // empty.
        onCreateSetupViews()
    }
    /**
     * Lookup callbacks may run off the main thread. setContentView and every view access need the
     * UI thread, so the setup is posted there.
     */
    private fun onCreateDataLoaded() = runOnUiThread{
        onCreateSetupViews()
    }

    /**
     * Inflates the layout, sets up the top bar, the spinner and the hidden audio dialog, then
     * configures the WebView. WebView settings and the JavaScript interface are applied before
     * loadArticleEngine loads a page, because an added interface only becomes visible to pages
     * loaded after it is added.
     */
    private fun onCreateSetupViews() = withThemeHelperAvailable {
        setContentView(R.layout.activity_article_content)

        createTopBarWithNode(viewerId ?: "Root")

        progressBar = findViewById(R.id.progress_bar)!!
        val themeColor = themeHelper?.getThemeColor(ThemeColor.BRAND_PRIMARY)
        // Stored so that setupArticleViewOptions can send it as --vl_brand_color. A null value is
        // replaced there by "#000000".
        brandPrimaryColorString = themeColor
        progressBar.indeterminateDrawable?.setTint(NativeMapper.getColor(themeColor))

        articleContentWebview = findViewById(R.id.article_content_webview)!!

        audioDialog = findViewById(R.id.audio_dialog)
        // The dialog starts hidden, and only openAudioDialog shows it.
        audioDialog?.visibility = View.GONE
        // All four backgrounds are loaded once here, so setAudioDialogDarkmodeActivated only swaps
        // references.
        audioDialogLightmodeBackground = resources.getDrawable(R.drawable.article_content_view_dialog_background)
        audioDialogPartLightmodeBackground = resources.getDrawable(R.drawable.article_content_view_dialog_part_background)
        audioDialogDarkmodeBackground = resources.getDrawable(R.drawable.article_content_view_dialog_dark_background)
        audioDialogPartDarkmodeBackground = resources.getDrawable(R.drawable.article_content_view_dialog_part_dark_background)
        audioDialogTitle = findViewById(R.id.audio_dialog_title)
        audioDialogTitle?.text = resources.getString(R.string.narrated_article_kiosk_tab_title)
        audioDialogCloseButton = findViewById(R.id.audio_dialog_close_button)
        audioDialogCloseButton?.setOnClickListener { closeAudioDialog() }

        playAudio = findViewById(R.id.play_audio_button)
        playAudio?.setOnClickListener {
            toggleAudioPlayerStatus(articleKey!!)
            closeAudioDialog()
        }
        addToPlaylist = findViewById(R.id.add_to_playlist_button)
        addToPlaylist?.setOnClickListener {
            articleKey?.let {
                // The page is told first, so its playlist state matches before the native playlist
                // call runs. The message carries the key, while setupPlaylistItems sends refid.
                sendDataToWebView("{ \"type\": \"playlist\", \"add\": true, \"key\": \"$it\" }")
                addOrRemoveFromPlaylist(it, true, "")
                closeAudioDialog()
            }
        }
        playAudioTextView = findViewById(R.id.play_audio_text)
        playAudioTextView?.text = resources.getString(R.string.listen_to_article)
        addToPlaylistTextView = findViewById(R.id.add_to_playlist_text)
        addToPlaylistTextView?.text = resources.getString(R.string.add_to_playlist)

        articleContentWebview.settings.allowContentAccess = true
        articleContentWebview.settings.allowFileAccess = true
        articleContentWebview.settings.allowFileAccessFromFileURLs = true

        articleContentWebview.settings.javaScriptEnabled = true
        // ArticlePostMessageReceiver gets this activity, so messages from the page can call back
        // into its public methods.
        val incomingPostMessageReceiver = ArticlePostMessageReceiver(this)
        Core.log("ArticleContent: Article view: setup webview client")
        // Appears in the page as window.JsBridge, and the page calls JsBridge.postMessage(string)
        // to reach JsBridge.postMessage below.
        articleContentWebview.addJavascriptInterface(JsBridge(incomingPostMessageReceiver), "JsBridge")

        articleContentWebview.webViewClient = ArticlePageClient(this)

        loadArticleEngine()
        Core.log("ArticleContent: onCreate b")
        // Registers the activity on the application's viewer stack under "article" once setup is
        // complete.
        Core.applicationCore.addViewerToStack("article", this)
    }

    /**
     * Kotlin's sortedWith is stable and returns a new list, so articles equal on both selectors
     * keep the order the lookup returned.
     */
    private fun sortArticles(list: List<ArticleContent>) : List<ArticleContent> {
        // Sorts by spread page, with the spread ref id deciding ties.
        return list.sortedWith(compareBy(SpreadPageSelector, SpreadRefIdSelector))
    }


    private fun loadArticleEngine(){
        // WebView versions older than Chrome 54 get a notice asking to update Android System WebView.
        val userAgentString = articleContentWebview.settings.userAgentString
        Core.log("ArticleContent: loadArticleEngine a")

        // Takes the major version from the user agent. For example, "... Chrome/53.0.2785.124
        // Mobile ..." becomes "53.0.2785.124 Mobile ..." and then "53", so 53 < 54 shows the
        // update notice.
        val chrome_version = userAgentString?.substringAfter("Chrome/")?.substringBefore(".")?.toInt()
        if (chrome_version != null && chrome_version < 54) {
            update_google = findViewById(R.id.please_update_google_version)

            update_google_title_view = findViewById(R.id.please_update_google_version_title)
            update_google_title_view?.apply { text = resources.getString(R.string.update_android_system_webview_title) }

            update_google_description_view = findViewById(R.id.please_update_google_version_description)
            update_google_description_view?.apply { text = resources.getString(R.string.update_android_system_webview_description) }

            update_google_link_view = findViewById(R.id.please_update_google_version_link)
            update_google_link_view?.apply {
                text = resources.getString(R.string.update_android_system_webview_link)
                setOnClickListener { }
            }
            update_google?.visibility = View.VISIBLE
        }

        // Set before the URL is loaded, so the chrome client sees the engine page from its first
        // event.
        articleContentWebview.setWebChromeClient(ArticleEngineChromeClient())

        // The package file is keyed by title. When publication data has not arrived yet, a fixed
        // fallback key is used so that a package can still be ensured.
        val titleKeyNotNull = titleKey ?: run {
            Core.log("*** WARNING ***  Using hardcoded titleKey for ensurePackageFile(), as no titleKey is available!")
            TitleKey("salzburgernachrichten", 14239L)
        }
        // The page is loaded only when the status reports a file and the path is non-null.
        // Otherwise nothing is loaded and the spinner stays, because only loadArticleByKey hides
        // it.
        Core.articleViewTemplateCore.ensurePackageFile(titleKeyNotNull) { _status, path ->
            Core.log("ensurePackageFile() callback:  $_status, $path")
            if (_status.hasFile && path != null) {
                // The path is relative to the app's files directory. For example, a path
                // "engine/index.html" resolves to <filesDir>/engine/index.html.
                val url = File(filesDir, path).absolutePath
                // The callback thread is not known to be the main thread, and WebView calls must
                // run on the UI thread, so loadUrl is posted to the main looper.
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post {
                    Core.log("ArticleContent: loadArticleEngine b loadUrl")
                    articleContentWebview.loadUrl(url)
                }
            }
        }
    }

    class JsBridge(postMessageReceiver: ArticleViewContentCore.IncomingPostMessageReceiver) {
        private val dispatcher = ArticleViewContentCore.IncomingPostMessageDispatcher(postMessageReceiver)

        @JavascriptInterface
        public fun postMessage(message: String) {
            Core.log("ArticleContent: postMessage: $message")
            dispatcher.dispatch(message)
        }
    }

    /**
     * Reopens the timer of the article that was open when the user left. The key is parked in
     * oldArticleKey, because onUserLeaveHint closes the timer but keeps the key.
     */
    override fun onResume() {
        oldArticleKey?.let {
            if (it != "") {
                val key = it!!
                // Clearing the key first makes trackNewArticle skip its close step, which would
                // otherwise close this same already-closed timer again before reopening it.
                oldArticleKey = ""
                trackNewArticle(key)
            }
        }
        super.onResume()
    }

    /**
     * Closes any open timer with the end event. Setting the key to null stops onResume or a later
     * trackNewArticle from acting on it.
     */
    override fun onDestroy() {
        oldArticleKey?.let {
            if (it != "") {
                val timerID = StatisticsEngagementTimer.getArticleTimerId(oldArticleKey!!)
                StatisticsEngagementTimer.closeTimer(timerID, System.currentTimeMillis(), "vl_event_article_end")
            }
        }
        oldArticleKey = null
        super.onDestroy()
    }

    /**
     * Called when the user leaves by their own action, such as the Home button. The timer is
     * closed, but oldArticleKey is kept so that onResume can reopen it.
     */
    override fun onUserLeaveHint() {
        oldArticleKey?.let {
            if (it != "") {
                val timerID = StatisticsEngagementTimer.getArticleTimerId(oldArticleKey!!)
                StatisticsEngagementTimer.closeTimer(timerID, System.currentTimeMillis(), "vl_event_article_end")
            }
        }
        super.onUserLeaveHint()
    }

    /**
     * Ends the timer of the previous article and opens one for key, with article details when the
     * key is found in articles or bookmarkedarticles. An empty key does nothing. Tracking the same
     * key twice closes and reopens its timer.
     */
    fun trackNewArticle(key : String) {
        if (key != "") {
            oldArticleKey?.let {
                if (it != "") {
                    val timerID = StatisticsEngagementTimer.getArticleTimerId(oldArticleKey!!)
                    StatisticsEngagementTimer.closeTimer(timerID, System.currentTimeMillis(), "vl_event_article_end")
                }
            }
            val timerID = StatisticsEngagementTimer.getArticleTimerId(key)
            // Returns null for an unknown key, and then only the orientation is sent as a
            // parameter.
            val article = getArticle(key)
            val parameters = mutableMapOf<String, Any?>()
            if(article != null) {
                parameters.put("vl_param_article_key", article.key)
                parameters.put("vl_value_article_title", article.title)
                article.externalId?.let { parameters.put("vl_value_article_external_id", article.externalId) }
                publicationKey?.let { parameters.put("vl_param_publication_key", publicationKey!!) }
                article.spreadPage?.let{ parameters.put("vl_value_page_number", article.spreadPage.toString()) }
            }
            // This is Configuration.orientation, so 1 means portrait and 2 means landscape.
            parameters.put("vl_value_orientation", resources.configuration.orientation)
            val statisticsContext = StatisticsContext(parameters, System.currentTimeMillis())
            StatisticsEngagementTimer.openTimer(timerID, statisticsContext)
            // Remembered so that the next call, onUserLeaveHint or onDestroy can close this timer.
            oldArticleKey = key
        }
    }

    /**
     * Builds the JSON the page uses for its article list, from the current articles and the
     * publication's customer, catalog id and folder. catalogId is 0 when the intent had no
     * publication key.
     */
    fun getContentJson() :String {
        val tk = titleKey ?: run {
            Core.log("*** WARNING ***  Using hardcoded titleKey for ArticleListWrapperData(), as no titleKey is available!")
            TitleKey("salzburgernachrichten", 14239L)
        }

        val data = ArticleViewContentCore.ArticleListWrapperData(
            tk.customer,
            catalogId.toString(),
            tk.folderId.toString(),
            "Title",
            "Published",
            "Edition"
        )
        return ArticleViewContentCore.articleViewWrapperJson(articles, data)
    }

    /**
     * Returns null for a null input. Otherwise the date is reformatted to the localized pattern
     * from resources, in the server time zone.
     */
    private fun formatDateForArticle(date: String?) : String? {
        date?.let{
            val format = resources.getString(R.string.EEEE_d_MMMM)
            return convertYYYYMMDD2Format(date, format)
        }
        return null
    }

    /**
     * Posted to the UI thread, so it can be called from the JsBridge thread.
     */
    fun closeAudioDialog() {
        runOnUiThread {
            audioDialog?.visibility = View.GONE
        }
    }

    /**
     * Sets articleKey first, so the dialog's play and playlist buttons act on this article. It
     * then toggles the dialog: a visible dialog is hidden and a hidden one is shown.
     */
    fun openAudioDialog(articleKey: String) {
        this.articleKey = articleKey
        val isOpen = audioDialog!!.visibility == View.VISIBLE
        if(isOpen){
            runOnUiThread {
                audioDialog?.visibility = View.GONE
            }
        } else{
            runOnUiThread {
                audioDialog?.visibility = View.VISIBLE
            }
        }
    }

    fun setupAudioStatus(articleKey: String) {
        getArticle(articleKey)
    }

    private fun getAudio(article: ArticleContent) : String{
        return ""
    }

    fun toggleAudioPlayerStatus(articleKey: String) {

    }

    fun addOrRemoveFromPlaylist(articleKey: String, add: Boolean, url: String) {

    }

    private fun getSubarticles(article: ArticleContent) : String{
        return ""
    }

    private fun getPlaylistItems() : List<String> {
        return mutableListOf()
    }
    /**
     * Sends one playlist message per item, each naming the item by refid.
     */
    private fun setupPlaylistItems() {
        val playlistIds = getPlaylistItems()
        playlistIds.forEach { playlistPropulatedItem ->
            sendDataToWebView("{ \"type\": \"playlist\", \"add\": true, \"refid\": \"${playlistPropulatedItem}\" }")
        }
    }

    /**
     * Dark mode defaults to off. setDarkmode stores the same value again and updates the native
     * views, and the page then receives, for example, { "type": "darkmode", "darkmode": true }.
     */
    fun setupDarkmode() {
        val isDarkmode = sharedPreferences.getBoolean(ARTICLE_DARKMODE, false)
        val darkmodeString = if(isDarkmode) "{ \"type\": \"darkmode\", \"darkmode\": true }" else "{ \"type\": \"darkmode\", \"darkmode\": false }"
        setDarkmode(isDarkmode)
        sendDataToWebView(darkmodeString)
    }

    /**
     * Dark mode uses the preloaded dark drawables and white text. Light mode uses the light
     * drawables and the vl_text_color resource.
     */
    fun setAudioDialogDarkmodeActivated(darkmodeActivated : Boolean){
        if(darkmodeActivated){
            audioDialog?.background =  audioDialogDarkmodeBackground
            playAudio?.background =  audioDialogPartDarkmodeBackground
            addToPlaylist?.background =  audioDialogPartDarkmodeBackground
            audioDialogTitle?.setTextColor(Color.WHITE)
            playAudioTextView?.setTextColor(Color.WHITE)
            addToPlaylistTextView?.setTextColor(Color.WHITE)
        } else{
            audioDialog?.background =  audioDialogLightmodeBackground
            playAudio?.background =  audioDialogPartLightmodeBackground
            addToPlaylist?.background =  audioDialogPartLightmodeBackground
            audioDialogTitle?.setTextColor(
                resources.getColor(
                    R.color.vl_text_color
                )
            )
            playAudioTextView?.setTextColor(
                resources.getColor(
                    R.color.vl_text_color
                )
            )
            addToPlaylistTextView?.setTextColor(
                resources.getColor(
                    R.color.vl_text_color
                )
            )
        }
    }

    private fun setupBookmarks() {
        val bookmarkedArticles = Core.bookmarkCore.getAllBookmarksOfType("Article")
        // A stored bookmark key may carry a "|" suffix, so only the part before the first "|" is
        // compared, for example "abc|7" gives "abc". intersect keeps only keys of loaded articles
        // and drops duplicates.
        val keys = bookmarkedArticles.map { it.key.split('|').first() } intersect articles.map { it.key }
        val keysString = keys.map { "\"${it}\"" }.joinToString(",")
        // With no matches, the page receives { "type": "bookmark", "list": [] }.
        sendDataToWebView("{ \"type\": \"bookmark\", \"list\": [${keysString}] }")
    }

    fun sendDataToWebView(data: String) {
        Core.log("ArticleContent sendDataToWebView($data)")
        // data is inserted unquoted as a JavaScript expression, so it must be a valid object
        // literal. The "*" target origin makes the page accept it whatever its own origin is.
        articleContentWebview.evaluateJavascript("javascript: window.postMessage($data, \"*\")", null)
    }

    fun setupArticleViewOptions() {
        val translations = setupTranslations()
        // Each flag adds its entry with a trailing ", ", so with both flags true the list is
        // "app", "text", "swipe", "bookmark", "sharing", "search".
        val use_bookmarks = if(resources.getBoolean(R.bool.use_bookmarks)) "\"bookmark\", " else ""
        val enable_article_sharing = if(resources.getBoolean(R.bool.enable_article_sharing)) "\"sharing\", " else ""
        val standard_fontsize = resources.getInteger(R.integer.article_content_view_font_size)
        // A size the user stored under ARTICLE_FONTSIZE wins over the resource default.
        val fontsize = sharedPreferences.getInt(ARTICLE_FONTSIZE, standard_fontsize)
        Core.log("ArticleContent: setupArticleViewOptions: fontsize: $fontsize")

        val brandColor = Integer.toHexString(resources.getColor(R.color.vl_brand_color)).substring(2)
        val interface_font = resources.getString(R.string.article_content_view_font)
        val heading_font = resources.getString(R.string.article_content_view_font_heading)
        val body_font = resources.getString(R.string.article_content_view_font_body)
        val options = "{ \"type\": \"options\", \"options\":{ \"interface\":[ \"app\", \"text\", \"swipe\"," +
            "${use_bookmarks}${enable_article_sharing}\"search\" ], \"font-size\": $fontsize," +
            " \"translations\": { $translations }," +
            " \"style\":{" +
            " \"--vl_brand_color\": \"${brandPrimaryColorString ?: "#000000"}\"," +
            " \"--interface-font\": \"${interface_font}\"," +
            " \"--font-heading\": \"${heading_font}\"," +
            " \"--font-body\": \"${body_font}\"" +
            " }}}"

        sendDataToWebView(options)
    }

    /**
     * Returns the inside of a JSON object, without braces, for setupArticleViewOptions to wrap in
     * "translations": { }. Every pair except the last ends in ", ", so the object has no trailing
     * comma. Each value is a resource string run through Core.applicationCore.translate.
     */
    private fun setupTranslations(): String {
        var translations = ""
        translations += "\"previous\": \"" + Core.applicationCore.translate(resources.getString(R.string.previous)) + "\", "
        translations += "\"next\": \"" + Core.applicationCore.translate(resources.getString(R.string.next)) + "\", "
        translations += "\"show_previous_article\": \"" + Core.applicationCore.translate(resources.getString(R.string.show_previous_article)) + "\", "
        translations += "\"show_next_article\": \"" + Core.applicationCore.translate(resources.getString(R.string.show_next_article)) + "\", "
        translations += "\"search_result_previous\": \"" + Core.applicationCore.translate(resources.getString(R.string.search_result_previous)) + "\", "
        translations += "\"search_result_next\": \"" + Core.applicationCore.translate(resources.getString(R.string.search_result_next)) + "\", "
        translations += "\"search\": \"" + Core.applicationCore.translate(resources.getString(R.string.search)) + "\", "
        translations += "\"open_search\": \"" + Core.applicationCore.translate(resources.getString(R.string.open_search)) + "\", "
        translations += "\"search_heading\": \"" + Core.applicationCore.translate(resources.getString(R.string.search_articles_hint)) + "\", "
        translations += "\"search_results_found\": \"" + Core.applicationCore.translate(resources.getString(R.string.search_results_found)) + "\", "
        translations += "\"search_clear\": \"" + Core.applicationCore.translate(resources.getString(R.string.search_clear_search_history)) + "\", "
        translations += "\"font_options\": \"" + Core.applicationCore.translate(resources.getString(R.string.font_options)) + "\", "
        translations += "\"font_heading_adjust_size\": \"" + Core.applicationCore.translate(resources.getString(R.string.font_heading_adjust_size)) + "\", "
        translations += "\"font_increase\": \"" + Core.applicationCore.translate(resources.getString(R.string.font_increase)) + "\", "
        translations += "\"font_decrease\": \"" + Core.applicationCore.translate(resources.getString(R.string.font_decrease)) + "\", "
        translations += "\"settings_text\": \"" + Core.applicationCore.translate(resources.getString(R.string.preferences)) + "\", "
        translations += "\"darkmode\": \"" + Core.applicationCore.translate(resources.getString(R.string.darkmode)) + "\", "
        translations += "\"darkmode_off\": \"" + Core.applicationCore.translate(resources.getString(R.string.darkmode_off)) + "\", "
        translations += "\"factbox\": \"" + Core.applicationCore.translate(resources.getString(R.string.factbox)) + "\", "
        translations += "\"close\": \"" + Core.applicationCore.translate(resources.getString(R.string.close)) + "\", "
        translations += "\"email\": \"" + Core.applicationCore.translate(resources.getString(R.string.email)) + "\", "
        translations += "\"print\": \"" + Core.applicationCore.translate(resources.getString(R.string.print)) + "\", "
        translations += "\"audio_play\": \"" + Core.applicationCore.translate(resources.getString(R.string.audio_notification_play)) + "\", "
        translations += "\"audio_playlist_add\": \"" + Core.applicationCore.translate(resources.getString(R.string.audio_action_dialog_add_to_queue_button)) + "\", "
        translations += "\"open_audio\": \"" + Core.applicationCore.translate(resources.getString(R.string.open_audio)) + "\", "
        translations += "\"toggle_bookmark\": \"" + Core.applicationCore.translate(resources.getString(R.string.toggle_bookmark)) + "\", "
        translations += "\"toggle_sharing\": \"" + Core.applicationCore.translate(resources.getString(R.string.toggle_sharing)) + "\", "
        translations += "\"page\": \"" + Core.applicationCore.translate(resources.getString(R.string.new_article_page)) + "\" "
        return translations
    }

    /**
     * Shows the article in articleKey, or logs an error while no key is set.
     */
    fun loadArticle() {
        Core.log("ArticleContent: loadArticle")
        articleKey?.let {
            loadArticleByKey(it)
        } ?: Core.errorLog("Article key not initialized yet.")
    }

    /**
     * Bookmark and playlist state are sent before the load message, so they are in place before
     * the page shows the article. The spinner is hidden last.
     */
    private fun loadArticleByKey(key: String) {
        setupPlaylistItems()
        setupBookmarks()
        setupAudioStatus(key)
        sendDataToWebView(ArticleViewContentCore.loadArticleJson(key))
        setSpinnerState(false)
    }

    /**
     * Uses the lateinit progressBar, so it may only be called after onCreateSetupViews.
     */
    fun setSpinnerState(state: Boolean) {
        if (state)
            progressBar.visibility = View.VISIBLE
        else
            progressBar.visibility = View.GONE
    }

    /**
     * Searches the loaded articles first and bookmarked articles second, and returns null when the
     * key is in neither.
     */
    fun getArticle(key: String) : ArticleContent?{
        val ac = articles.find{ it.key == key }
        if(ac == null){
            return bookmarkedarticles.find{ it.key == key }
        } else{
            return ac
        }
    }

    /**
     * Persists the choice, then recolors the top bar. Dark mode overlays fixed colors, while light
     * mode rebuilds the bar through createTopBarWithNode. The coroutine part runs separately in
     * GlobalScope, and the audio dialog is restyled last on the calling thread.
     */
    fun setDarkmode(darkmodeActivated: Boolean) {
        sharedPreferences.edit().putBoolean(ARTICLE_DARKMODE, darkmodeActivated).apply()
        val topbar = applicationTopBar as ViewerTopBar

        if (darkmodeActivated) {
            topbar.setOverlayTopBarColor("#1a1a1a", "#ffffff")
        } else {
            createTopBarWithNode(viewerId ?: "Root")
        }

        GlobalScope.launch() {
            this@ArticleContentActivity.setDarkmodeCoroutine(darkmodeActivated)
        }

        setAudioDialogDarkmodeActivated(darkmodeActivated)
    }

    fun restartActivity(loadingArticle: ArticleContent){
        // The articleKey extra is what onCreate reads to choose the article to show.
        val intent = this.intent
        // The same intent object is reused, so its viewer and article list stay and the new
        // article's key replaces the old one.
        intent.putExtra("CUSTOMER", customer)
        intent.putExtra("articleKey", loadingArticle.key)

        intent.putExtra(EXTRA_ARTICLE_REF, loadingArticle.key)

        // Pass all bookmarked articles only while their serialized size stays below 300000 bytes
        if (sizeof(bookmarkedarticles) < 300000) {
            intent.putExtra(EXTRA_ARTICLES, bookmarkedarticles as Serializable)
        } else {
            val articles = ArrayList<ArticleContent>()
            articles.add(loadingArticle)
            intent.putExtra(EXTRA_ARTICLES, articles as Serializable)
        }
        // finish() applies the finish animations first. The overridePendingTransition(0, 0) calls
        // that follow replace them, so the restart shows no animation.
        finish()
        overridePendingTransition(0, 0)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(AnimationObject.finishEnter(), AnimationObject.finishExit(animation))
    }

    /**
     * Measures the bytes Java serialization produces for obj, including the stream header.
     * NotSerializableException is an IOException, so an object graph holding a non-serializable
     * element returns -1.
     */
    fun sizeof(obj: Any?): Int {
        val byteOutputStream = ByteArrayOutputStream()
        try {
            val objectOutputStream = ObjectOutputStream(byteOutputStream)
            objectOutputStream.writeObject(obj)
            objectOutputStream.flush()
            objectOutputStream.close()
        } catch (ex: IOException) {
            Log.e(javaClass.toString(), ex.message, ex)
            return -1
        }
        return byteOutputStream.size()
    }

    // region dates
    val serverTimeZone: TimeZone = TimeZone.getTimeZone("Europe/Copenhagen")
    /**
     * Read once at first use, so a later change to the device locale is not picked up.
     */
    val defaultLocale: Locale by lazy { Locale.getDefault() }

    /**
     * Returns a new SimpleDateFormat on every call, and block adjusts it before it is returned.
     * SimpleDateFormat is not thread-safe, so fresh instances avoid sharing one.
     */
    fun dateFormat(pattern: String, locale: Locale, block: (SimpleDateFormat) -> Unit = {}): SimpleDateFormat =
        SimpleDateFormat(pattern, locale).apply(block)

    /** Converts (date) from format yyyy-MM-dd
     * to (format) using (locale)
     * in serverTimeZone.
     */
    fun convertYYYYMMDD2Format(date: String, format: String, locale: Locale = defaultLocale): String {
        // Parsing and formatting both use serverTimeZone, so the calendar day is kept. Formatting
        // in a different zone could show a date parsed at midnight as the previous day.
        val sdf: SimpleDateFormat = dateFormat(format, locale) {
            it.timeZone = serverTimeZone
        }
        return sdf.format(convertYYYYMMDD2Date(date).time)
    }

    /** Converts (dateString) from format yyyy-MM-dd to Calendar using serverTimeZone */
    fun convertYYYYMMDD2Date(dateString: String): Calendar {
        val sdf: SimpleDateFormat = dateFormat(serverDateFormat, defaultLocale) {
            it.timeZone = serverTimeZone
        }

        val cal = Calendar.getInstance()
        cal.timeZone = serverTimeZone
        // Input that does not start with the yyyy-MM-dd pattern makes parse throw ParseException.
        cal.time = sdf.parse(dateString)!!
        return cal
    }

    /** Creates a calendar and manipulates it by (block) */
    fun calendar(block: (Calendar) -> Unit = {}): Calendar =
            Calendar.getInstance().apply(block)
    // endregion dates

    companion object {
        // These three keys are used with the private SharedPreferences file that onCreate opens,
        // for the stored font size, the dark mode flag and the file name.
        const val ARTICLE_FONTSIZE = "article_fontsize"
        const val ARTICLE_DARKMODE = "article_darkmode"
        const val ARTICLE_PREFERENCES = "article_preferences"
        // These are intent extras set by restartActivity: the key of the article to show and the
        // serialized article list.
        const val EXTRA_ARTICLE_REF = "extra_article_ref"
        const val EXTRA_ARTICLES = "extra_articles"
        // This is the parse pattern for convertYYYYMMDD2Date. It is always applied in
        // serverTimeZone.
        const val serverDateFormat = "yyyy-MM-dd"
    }
}
