package com.velrotor.core

import com.velrotor.core.db.Publications
import com.velrotor.core.publication.DownloadData
import com.velrotor.core.publication.DownloadProgressListener
import com.velrotor.core.publication.FileDownload
import com.velrotor.core.publication.FullPublicationData
import com.velrotor.core.publication.NullDownloadProgressListener
import com.velrotor.core.publication.PageCategory
import com.velrotor.core.publication.PageHotspot
import com.velrotor.core.publication.UrlPageHotspot
import com.velrotor.core.publication.PageDownloadController
import com.velrotor.core.publication.PagePriorityDirection
import com.velrotor.core.publication.PageStatus
import com.velrotor.core.publication.PublicationData
import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.publication.PublicationSection
import com.velrotor.core.publication.PublicationSpreadData
import com.velrotor.core.publication.SpreadFileType
import com.velrotor.core.publication.TitleKey
import com.velrotor.core.serverapi.Authenticate
import com.velrotor.core.serverapi.JsonFetcher
import com.velrotor.core.serverapi.Spread
import com.velrotor.core.util.ConcurrentMutableMap
import com.velrotor.core.util.SerialCoroutineSuspendActions
import com.velrotor.core.util.TimeUtil
import com.velrotor.core.util.UrlUtil
import com.velrotor.core.util.concurrentMutableMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.random.Random

class PublicationCore {

    private var currentConfirmUpdatePublicationData: ConfirmUpdatePublicationData? = null

    companion object {
        private val httpParameters = HttpCore.HttpParameters(mapOf(
            "accepted-staleness" to 0,
            "max-staleness" to 10,
        ))
        private val spreadFetcher = JsonFetcher(Spread.Response::parse, httpParameters, HttpCore.Priority.HIGH, "SpreadFetcher")
        private val spreadBaseUrl = "https://device.spreads.example/content2/spread/spread.php?${Core.applicationBuild.modularVlParametersUrlQuery}&"

    }

    private val scope = CoroutineScope(Dispatchers.Default)

    private val databaseMutex = Mutex()
    private val deleteFilesMutex = Mutex()
    private val dbPublications = Publications()

    // Keyed by publication, so the same publication is never downloaded twice at the same time
    internal val activeDownloads: ConcurrentMutableMap<PublicationKey, ActiveDownload> = concurrentMutableMapOf()

    /**
     * State of one running download. It holds the listeners that receive progress and the callback
     * that receives the DownloadResult.
     */
    class ActiveDownload(
        val publicationKey: PublicationKey,
        private val listeners: MutableList<DownloadProgressListener>,
        private val callback: (DownloadResult) -> Unit
    ) {
        companion object {
            private val callbackMutex = Mutex()
        }

        private val listenersMutex = Mutex()
        private suspend fun <T> withLockedListeners(action: MutableList<DownloadProgressListener>.() -> T): T = listenersMutex.withLock {
            listeners.action()
        }

        suspend fun addListener(downloadProgressListener: DownloadProgressListener): Boolean =
            withLockedListeners {
                add(downloadProgressListener)
            }

        suspend fun lockedWithForEachListener(action: DownloadProgressListener.() -> Unit) {
            // callbackMutex lives in the companion, so listener events and callbacks of all
            // downloads are serialized against each other, not just within one download. Listeners
            // are copied first, so a listener added while events are delivered receives only later
            // events.
            callbackMutex.withLock {
                val listenerCopy = withLockedListeners { toList() }
                listenerCopy.forEach { it.action() }
            }
        }

        suspend fun lockedCallback(result: DownloadResult) {
            callbackMutex.withLock {
                callback(result)
            }
        }
    }

    /**
     * FirstPageReady is the only successful result. Every Failed subtype reports succeeded =
     * false.
     */
    sealed interface DownloadResult {
        val succeeded: Boolean
        class FirstPageReady(val page: Int, val fileByType: Map<SpreadFileType, String>): DownloadResult {
            override val succeeded = true
        }
        sealed class Failed : DownloadResult {
            override val succeeded = false
        }
        class AlreadyDownloading: Failed()
        class AllPagesFailed: Failed()
        class GenericallyFailed(val reason: String): Failed()
        class NotAuthorized(val message: String? = null): Failed()
    }

    /**
     * DownloadStarted takes its success from the wrapped DownloadResult.
     */
    sealed interface ConditionalDownloadResult {
        val succeeded: Boolean

        class DownloadStarted(val downloadResult: DownloadResult) : ConditionalDownloadResult {
            override val succeeded = downloadResult.succeeded
        }

        object AlreadyDownloaded : ConditionalDownloadResult {
            override val succeeded = true
        }

        object ValidationFailed : ConditionalDownloadResult {
            override val succeeded = false
        }
    }

    interface ChangeListener {
        fun listChanged()
        fun downloadStatusChanged(publicationKey: PublicationKey, status: DownloadData.Status)
        fun downloadProgressChanged(publicationKey: PublicationKey, permille: Int)
    }

    /**
     * Turns download events into ChangeListener notifications before forwarding each event
     * unchanged to the wrapped listener.
     */
    inner class DownloadProgressListenerWrapper(
        val publicationKey: PublicationKey,
        private val listener: DownloadProgressListener
    ) : DownloadProgressListener {
        private var successfulCount: Int = 0

        override fun databasePopulated() {
            notifyChangeListeners { listChanged() }
            listener.databasePopulated()
        }

        override fun fileDownloadStarted(pageDownloadController: PageDownloadController) {
            val status = DownloadData.Status.DOWNLOADING
            val permille = 0
            notifyChangeListeners {
                downloadStatusChanged(publicationKey, status)
                downloadProgressChanged(publicationKey, permille)
            }
            listener.fileDownloadStarted(pageDownloadController)
        }

        override fun enqueued() {
            listener.enqueued()
        }

        override fun pageReady(page: Int, fileByType: Map<SpreadFileType, String>) {
            listener.pageReady(page, fileByType)
        }

        override fun pageFailed(page: Int) {
            listener.pageFailed(page)
        }

        override fun fileHandled(succeeded: Boolean, count: Int, total: Int) {
            if (succeeded) {
                successfulCount++
                val permille = (successfulCount * 1000) / total
                notifyChangeListeners { downloadProgressChanged(publicationKey, permille) }
            }
            listener.fileHandled(succeeded, count, total)
        }

        override fun fileDownloadFinished(pageDownloadedResult: DownloadProgressListener.PagesDownloadedResult) {
            // COMPLETE is reported only when the result says succeeded. Any other finish is
            // PARTIAL.
            notifyChangeListeners { downloadStatusChanged(
                publicationKey,
                if (pageDownloadedResult.succeeded) DownloadData.Status.COMPLETE else DownloadData.Status.PARTIAL
            ) }
            listener.fileDownloadFinished(pageDownloadedResult)
        }
    }
    private val changeListeners = mutableSetOf<ChangeListener>()
    private val changeListenersMutex = Mutex()
    /**
     * Blocks the calling thread until the mutex is free. notifyChangeListeners iterates over a
     * copy taken under the lock. A listener can therefore register or unregister from inside its
     * own notification without deadlock or concurrent modification.
     */
    private fun <T> withLockedChangeListeners(action: MutableSet<ChangeListener>.() -> T): T = runBlocking {
        changeListenersMutex.withLock {
            changeListeners.action()
        }
    }

    fun registerChangeListener(changeListener: ChangeListener) {
        withLockedChangeListeners { add(changeListener) }
    }
    fun unregisterChangeListener(changeListener: ChangeListener) {
        withLockedChangeListeners { remove(changeListener) }
    }
    fun unregisterAllChangeListeners() = withLockedChangeListeners { clear() }
    private fun notifyChangeListeners(action: ChangeListener.() -> Unit) {
        withLockedChangeListeners { toList() }.forEach { it.action() }
    }

    fun getDownloadedFrontPageImagePath(publicationKey: PublicationKey): String {
        val suffix = SpreadFileType.TEASER.filename(1)
        return getDownloadedPublicationPathPrefix(publicationKey) + "_" + suffix
    }

    fun getLocalPathForPage(filename : String, publicationKey: PublicationKey): String {
        return getDownloadedPublicationPathPrefix(publicationKey) + "_" + filename
        }

    fun getLocalBackdropPathForPage(templateUrls: Authenticate.Response.VectorTemplateUrls?, page: Int, publicationKey: PublicationKey): String {
        // Backdrop preference is WEBP2048, then JPEG1536, then WEBP1024, then JPEG1024. This is
        // the same order execute uses to choose a page's download. A variant is chosen if the
        // template offers it or the file already exists locally. JPEG1024 is the fallback without
        // any check.
        if ( ( (templateUrls?.webp2048Url(page) != null) || Core.platform.fileExists(getLocalPathForPage(
                SpreadFileType.WEBP2048.filename(page), publicationKey))))
            return getLocalPathForPage(SpreadFileType.WEBP2048.filename(page), publicationKey)

        if ( ( (templateUrls?.jpeg1536Url(page) != null) || Core.platform.fileExists(
                getLocalPathForPage(SpreadFileType.JPEG1536.filename(page), publicationKey))))
            return getLocalPathForPage(SpreadFileType.JPEG1536.filename(page), publicationKey)

        if ( ( (templateUrls?.webp1024Url(page) != null) || Core.platform.fileExists(
                getLocalPathForPage(SpreadFileType.WEBP1024.filename(page), publicationKey))))
            return getLocalPathForPage(SpreadFileType.WEBP1024.filename(page), publicationKey)

        return getLocalPathForPage(SpreadFileType.JPEG1024.filename(page), publicationKey)

    }

    private fun getDownloadedPublicationPathPrefix(publicationKey: PublicationKey): String {
        // Example: customer "abc" with catalog 42 gives "spread/abc_42". Page files then become
        // "spread/abc_42_" plus the type's file name.
        return "spread/" + publicationKey.customer + "_" + publicationKey.catalog
    }

    fun lookupPublications(callback: (List<PublicationData>) -> Unit) {
        scope.launch {
            val result = dbPublications.lookupPublications(999, 0)
            callback(result)
        }
    }

    fun lookupPublicationsByTitle(titleKey: TitleKey, callback: (List<PublicationData>) -> Unit) {
        scope.launch {
            val result = dbPublications.lookupPublicationsByTitle(titleKey, 999, 0)
            callback(result)
        }
    }

    fun lookupPublicationData(publicationKey: PublicationKey, callback: (PublicationData?) -> Unit) {
        scope.launch {
            val result = dbPublications.lookupPublication(publicationKey)
            callback(result)
        }
    }

    fun lookupFullPublicationData(publicationKey: PublicationKey, callback: (FullPublicationData?) -> Unit) {
        scope.launch {
            databaseMutex.withLock {
                callback(dbPublications.lookupFullPublicationData(publicationKey))
            }
        }
    }

    // Counts from the download date, not the publication date.
    fun deleteExpiredPublications(expirationInterval: Int) {
        lookupPublications(ExpiredPublicationsDeleter(DateHelper().serverDateMinusDays(expirationInterval), this))
    }

    fun deletePublication(publicationKey: PublicationKey, callback: ((Boolean) -> Unit)? = null) {
        scope.launch {
            var publicationId: Long? = null
            var pages: Int? = null
            // The id and page count are read under the same lock as the delete, because neither
            // can be looked up once the row is gone. File deletion then runs outside
            // databaseMutex.
            databaseMutex.withLock {
                publicationId = dbPublications.lookupPublicationId(publicationKey)
                pages = dbPublications.lookupPublication(publicationKey)?.pages
                publicationId?.let { dbPublications.delete(it) }
            }
            var result = false
            if (publicationId == null) {
                Core.errorLog("Trying to delete a non-existent publication: $publicationKey")
            } else {
                result = deletePublicationFiles(publicationKey, pages)
                Core.log("Publication $publicationKey (id=$publicationId) deleted in database. Notifying listeners and deleting files...")
                notifyChangeListeners { listChanged() }
            }
            callback?.invoke(result)
        }
    }

    internal suspend fun deletePublicationFiles(publicationKey: PublicationKey, pages: Int?): Boolean {
        deleteFilesMutex.withLock {
            if (null == pages)
                return false
            // Every file type is removed for every page, whichever variant was actually
            // downloaded, and absent files are skipped. A null page count deletes nothing and
            // returns false. A count of 0 deletes nothing and returns true.
            for (pageIndex in 1..pages) {
                SpreadFileType.entries.forEach {
                    val filename = getLocalPathForPage(it.filename(pageIndex), publicationKey)
                    if (Core.platform.fileExists(filename))
                        Core.platform.delete(filename)
                }
            }
            return true
        }
    }

    fun conditionalArticlesDownload(publicationKey: PublicationKey, callback: () -> Unit = {}) {
        scope.launch {
            if (allowArticlesDownload(publicationKey)) {
                val parameters = Core.articleCore.createPublicationParameters(publicationKey, false)
                Core.articleCore.loadArticles(parameters) { result ->
                    if (result) {
                        // After a successful load, the timer restarts from the completion time.
                        scope.launch {
                            setArticlesDownloadNow(publicationKey)
                        }
                    }
                    callback()
                }
            } else {
                Core.log("Holding back articles download")
                callback()
            }
        }
    }
    private val lastArticlesDownloadMutex = Mutex()
    private val lastArticlesDownloadTime = mutableMapOf<PublicationKey, Long>()
    // Only initiate a new articles download if the last one was undertaken more than 15 minutes ago
    private suspend fun allowArticlesDownload(publicationKey: PublicationKey) =
        lastArticlesDownloadMutex.withLock {
            val last = lastArticlesDownloadTime[publicationKey]
            val now = TimeUtil.nowEpochSeconds()
            // 15 * 60 = 900 seconds. The time is recorded when a download is allowed, not when it
            // finishes, so a failed load still holds back the next one for 15 minutes.
            if (last == null || now >= last + 15 * 60) {
                lastArticlesDownloadTime[publicationKey] = now
                true
            } else {
                false
            }
        }
    internal suspend fun setArticlesDownloadNow(publicationKey: PublicationKey) {
        lastArticlesDownloadMutex.withLock {
            lastArticlesDownloadTime[publicationKey] = TimeUtil.nowEpochSeconds()
        }
    }

    fun conditionalDownload(
        publicationKey: PublicationKey,
        listener: DownloadProgressListener = NullDownloadProgressListener,
        callback: (ConditionalDownloadResult) -> Unit
    ) {
        scope.launch {
            val publicationData = databaseMutex.withLock {
                dbPublications.lookupPublication(publicationKey)
            }
            if (null != publicationData && isFullyDownloaded(publicationData)) {
                if (hasMostRecentVersion(publicationData)) {
                    // An already downloaded publication still gets its articles refreshed, subject
                    // to the 15-minute limit.
                    conditionalArticlesDownload(publicationKey)
                    Core.log("callback: AlreadyDownloaded")
                    callback(ConditionalDownloadResult.AlreadyDownloaded)
                } else {
                    // Only one update confirmation can be pending at a time. It waits for the
                    // dialog to answer through updateDownload.
                    if (null != currentConfirmUpdatePublicationData)
                        Core.errorLog("This should not happen: currentConfirmUpdatePublicationData is already set: $currentConfirmUpdatePublicationData")
                    currentConfirmUpdatePublicationData = ConfirmUpdatePublicationData(publicationData, listener, callback)
                    Core.applicationCore.navigateTo("Application:presentDialog(moduleId=ConfirmUpdatePublication, forcedDialog=true)")
                }
            } else {
                validateCachedAndStartDownload(publicationKey, listener, callback)
            }
        }
    }

    private fun isFullyDownloaded(publicationData: PublicationData): Boolean {
        Core.log("isFullyDownloaded: $publicationData")
        if (null == publicationData.downloadStatus)
            return false
        // Fully downloaded means the ready-page counter has reached the page count. A null
        // downloadStatus means no download was recorded.
        return publicationData.pages == publicationData.downloadStatus.pagesDownloaded
    }

    // Assumes publicationData is downloaded
    private fun hasMostRecentVersion(publicationData: PublicationData): Boolean {
        val publicationKey = publicationData.publicationKey
        val spreadData = publicationData.spreadData
        val provisional = Core.availableCore.searchForProvisionalInCache(publicationKey)
        if (provisional == null) {
            Core.log("No cached provisional available for $publicationKey. Acting like we have the most recent version (${spreadData.version})")
            return true
        } else {
            Core.log("Comparing provisional version ${provisional.spreadVersion} and downloaded version ${spreadData.version}")
            // A cached provisional with a higher spreadVersion than the downloaded one asks for an
            // update. Without a cached provisional, the download counts as current.
            return provisional.spreadVersion <= spreadData.version
        }
    }

    private data class ConfirmUpdatePublicationData (
        val publicationData: PublicationData,
        val listener: DownloadProgressListener,
        val callback: (ConditionalDownloadResult) -> Unit,
    )

    fun updateDownload(shouldDownload: Boolean) {
        val confirmUpdatePublicationData = currentConfirmUpdatePublicationData
        if (null == confirmUpdatePublicationData) {
            Core.errorLog("Got updateDownload($shouldDownload) callback without currentConfirmUpdatePublicationData!")
            return
        }
        val publicationData = confirmUpdatePublicationData.publicationData
        val listener = confirmUpdatePublicationData.listener
        val callback = confirmUpdatePublicationData.callback
        /**
         * The slot is cleared before launching, so a repeated updateDownload call only logs an
         * error and starts nothing.
         */
        currentConfirmUpdatePublicationData = null
        scope.launch {
            updateDownloadCoroutine(publicationData, shouldDownload, listener, callback)
        }
    }


    internal fun validateCachedAndStartDownload(publicationKey: PublicationKey, listener: DownloadProgressListener = NullDownloadProgressListener, callback: (ConditionalDownloadResult) -> Unit) {
        Core.validationCore.validateCached(publicationKey) { isValid ->
            if (isValid) {
                startDownload(publicationKey, listener) { downloadResult ->
                    callback(ConditionalDownloadResult.DownloadStarted(downloadResult))
                }
            } else {
                callback(ConditionalDownloadResult.ValidationFailed)
            }
        }
    }

    fun startDownload(
        publicationKey: PublicationKey,
        listener: DownloadProgressListener = NullDownloadProgressListener,
        callback: (DownloadResult) -> Unit
    ) {
        scope.launch {
            val listenerWrapper = DownloadProgressListenerWrapper(publicationKey, listener)
            val activeDownload = ActiveDownload(publicationKey, mutableListOf<DownloadProgressListener>().apply {
                add(listenerWrapper)
            }, callback)
            // containsOrSet decides whether this request becomes the running download. If the key
            // is already taken, only this request's own callback gets AlreadyDownloading. The
            // running download keeps its listeners and callback, and this request's listener never
            // hears from it.
            val isAlreadyInProgress = activeDownloads.containsOrSet(publicationKey, activeDownload)
            if (isAlreadyInProgress) {
                Core.errorLog("Trying to download $publicationKey, which is already in progress")
                activeDownload.lockedCallback(DownloadResult.AlreadyDownloading())
            } else {
                doStartDownload(activeDownload)
            }
        }
    }

    private fun doStartDownload(activeDownload: ActiveDownload) {
        val publicationKey = activeDownload.publicationKey
        Core.validationCore.getCachedAuthenticateResponseOrNull(publicationKey) { authenticateResponseOrNull ->
            scope.launch {
                // The articles are loaded with its pages.
                doStartDownloadCoroutine(authenticateResponseOrNull, publicationKey, activeDownload)
            }
        }
    }

    fun prioritizePageDownload(publicationKey: PublicationKey, page: Int, direction: PagePriorityDirection) {
        scope.launch {
            if (!activeDownloads.contains(publicationKey)) {
                Core.errorLog("Trying to prioritize page $page in download of $publicationKey, which is not in progress")
                return@launch
            } else {
                // TODO: Implement
                Core.errorLog("prioritizePageDownload($publicationKey, $page, $direction) NOT IMPLEMENTED YET!")
            }
        }
    }

    fun stopDownload(publicationKey: PublicationKey) {
        scope.launch {
            if (!activeDownloads.contains(publicationKey)) {
                Core.errorLog("Trying to stop download of $publicationKey, which is not in progress")
                return@launch
            }
        }
        // TODO: Implement
        Core.errorLog("stopDownload($publicationKey) NOT IMPLEMENTED YET!")
    }

    fun publicationHasPages(
        publicationKey: PublicationKey,
        leftPage: Int,
        rightPage: Int, callback: (Boolean) -> Unit) {
        Core.validationCore.getCachedAuthenticateResponseOrNull(publicationKey) { authenticateResponseOrNull ->
            val templateUrls: Authenticate.Response.VectorTemplateUrls? =
                if (authenticateResponseOrNull is Authenticate.SuccessfulResponse) {
                    authenticateResponseOrNull.urls as? Authenticate.Response.VectorTemplateUrls
                } else {
                    null
                }

            var leftPageReady = isLeftPageReady(templateUrls, publicationKey, leftPage)
            var rightPageReady = isRightPageReady(templateUrls, publicationKey, rightPage)
            var pagesReady = leftPageReady && rightPageReady
            val readyMutex = Mutex()
            // Called under readyMutex. The pagesReady check makes the callback run at most once, on
            // the check that completes the pair.
            fun completesPair(): Boolean = (!pagesReady && leftPageReady && rightPageReady).also { if (it) pagesReady = true }

            if (pagesReady) {
                callback(pagesReady)
            } else {
                // Waits for the missing pages of the running download
                val pageListener = object : DownloadProgressListener {
                    override fun databasePopulated() {}
                    override fun fileDownloadStarted(pageDownloadController: PageDownloadController) {}
                    override fun enqueued() {}

                    override fun pageReady(page: Int, fileByType: Map<SpreadFileType, String>) {
                        val completesPair = runBlocking {
                            readyMutex.withLock {
                                if (page == leftPage)
                                    leftPageReady = true
                                if (page == rightPage)
                                    rightPageReady = true
                                completesPair()
                            }
                        }
                        if (completesPair)
                            callback(true)
                    }

                    override fun pageFailed(page: Int) {}
                    override fun fileHandled(succeeded: Boolean, count: Int, total: Int) {}
                    override fun fileDownloadFinished(pageDownloadedResult: DownloadProgressListener.PagesDownloadedResult) {}
                }
                scope.launch {
                    // The listener is attached only to a download that is running now. Afterwards the
                    // files are checked again, so pages finished before the attach are not missed.
                    activeDownloads.get(publicationKey)?.addListener(pageListener)
                    val completesPair = readyMutex.withLock {
                        if (!leftPageReady)
                            leftPageReady = isLeftPageReady(templateUrls, publicationKey, leftPage)
                        if (!rightPageReady)
                            rightPageReady = isRightPageReady(templateUrls, publicationKey, rightPage)
                        completesPair()
                    }
                    if (completesPair)
                        callback(true)
                }
            }
        }
    }


    private fun isLeftPageReady(
        templateUrls: Authenticate.Response.VectorTemplateUrls?,
        publicationKey: PublicationKey,
        leftPage: Int?
    ): Boolean {
        var backdropIsReady = false
        var vectorIsReady = false

        // A left page must be positive to be ready. With vector content, both the backdrop and the
        // vector file must exist. Without it, only the LARGE file must exist.
        if (leftPage != null && leftPage > 0) {
            if (((templateUrls?.hasVector == true) || Core.platform.fileExists(
                    getLocalPathForPage(SpreadFileType.VECTOR.filename(leftPage), publicationKey)
                ))){
                backdropIsReady = Core.platform.fileExists(getLocalBackdropPathForPage(templateUrls, leftPage, publicationKey))
                vectorIsReady = Core.platform.fileExists(getLocalPathForPage(SpreadFileType.VECTOR.filename(leftPage), publicationKey))
            } else {
                backdropIsReady = Core.platform.fileExists(getLocalPathForPage(SpreadFileType.LARGE.filename(leftPage), publicationKey))
                vectorIsReady = true
            }
        } else {
            backdropIsReady = false
            vectorIsReady =  false
        }

        return (backdropIsReady && vectorIsReady)
    }

    private fun isRightPageReady(
        templateUrls: Authenticate.Response.VectorTemplateUrls?,
        publicationKey: PublicationKey,
        rightPage: Int?
    ): Boolean {
        var backdropIsReady = false
        var vectorIsReady = false

        if (rightPage != null && rightPage > 0) {
            if (((templateUrls?.hasVector == true) || Core.platform.fileExists(
                    getLocalPathForPage(SpreadFileType.VECTOR.filename(rightPage), publicationKey)
                ))){
                backdropIsReady = Core.platform.fileExists(getLocalBackdropPathForPage(templateUrls, rightPage, publicationKey))
                vectorIsReady = Core.platform.fileExists(getLocalPathForPage(SpreadFileType.VECTOR.filename(rightPage), publicationKey))
            } else {
                backdropIsReady = Core.platform.fileExists(getLocalPathForPage(SpreadFileType.LARGE.filename(rightPage), publicationKey))
                vectorIsReady = true
            }
        } else
            {
                // A right page of 0 counts as ready, so a spread with only a left page can be
                // reported ready. A negative right page is never ready.
                backdropIsReady = rightPage == 0
                vectorIsReady = rightPage == 0
            }

        return (backdropIsReady && vectorIsReady)
    }



    internal class PageDownloadControllerImpl(private val manager: PageDownloader) : PageDownloadController {
        override fun prioritizePage(page: Int, direction: PagePriorityDirection) {
            manager.prioritizePage(page, direction)
        }

        override fun pauseDownload() = TODO("Not implemented")
        override fun resumeDownload() = TODO("Not implemented")
        override fun stopDownload() = TODO("Not implemented")

        val downloadedPageCount get() = manager.downloadedPageCount
        val downloadedPageSet get() = manager.downloadedPageSet
    }

    internal inner class PageDownloader(
        val fullPublicationData: FullPublicationData,
        val publicationDatabaseId: Long,
        val templateUrls: Authenticate.Response.TemplateUrls,
        val activeDownload: ActiveDownload,
    ) {
        private var callbackCalled = false
        internal var filesHandled: Int = 0
        internal var totalFiles = 0
        private val publicationKey get() = fullPublicationData.publicationData.publicationKey
        private val pages get() = fullPublicationData.publicationData.pages
        internal val serialCoroutineSuspendActions = SerialCoroutineSuspendActions()

        private val fileByTypeByReadyPage = mutableMapOf<Int, Map<SpreadFileType, String>?>()
        private val downloadedPages = mutableSetOf<Int>()
        private val pageStatusByPage = mutableMapOf<Int, PageStatus>()
        /**
         * The random part makes the prefix differ between runs of the same publication.
         */
        internal val requestGroupPrefix = "${publicationKey.urlValue()}/${Random.nextLong()}/page/"
        private var currentPage = 1
        private var currentDirection = PagePriorityDirection.FORWARDS
        val downloadedPageCount get() = downloadedPages.size
        val downloadedPageSet get() = downloadedPages.toSet()

        fun prioritizePage(page: Int, direction: PagePriorityDirection) {
            // Not implemented yet
        }

        suspend fun execute() {
            val pageDownloadController = PageDownloadControllerImpl(this)
            activeDownload.lockedWithForEachListener { fileDownloadStarted(pageDownloadController) }

            // Contains the first page of every section plus page 1. Being a set, it counts each
            // page once.
            val teaserPages = fullPublicationData.sections.map { it.firstPage }.toMutableSet().apply { add(1) }

            // The total number of files will be pages * (vectorSpecific(2) or vectorLess(1)) + teaserPages
            totalFiles = pages *
                    when (templateUrls) {
                        is Authenticate.Response.VectorTemplateUrls -> 2
                        is Authenticate.Response.VectorLessTemplateUrls -> 1
                    } + teaserPages.size

            Core.log("**** publicationCore adding all files: $totalFiles")

            for (pageNumber in 1..pages) {
                // Each page starts with a null entry, so the finished result lists every page,
                // with null for pages that never became ready.
                fileByTypeByReadyPage[pageNumber] = null
                //add files
                val downloads = buildMap {
                    if (teaserPages.contains(pageNumber))
                        put(SpreadFileType.TEASER, templateUrls.teaserUrl(pageNumber))
                    // A vector page always gets one vector file and exactly one backdrop, taken
                    // from the first URL offered in preference order. That keeps the per-page
                    // count at 2, as totalFiles assumes.
                    if(templateUrls is Authenticate.Response.VectorTemplateUrls){
                        put(SpreadFileType.VECTOR, templateUrls.vectorUrl(pageNumber))
                        if (templateUrls.webp2048Url(pageNumber) != null)
                            put(SpreadFileType.WEBP2048, templateUrls.webp2048Url(pageNumber)!!)
                        else if (templateUrls.jpeg1536Url(pageNumber) != null)
                            put(SpreadFileType.JPEG1536, templateUrls.jpeg1536Url(pageNumber)!!)
                        else if (templateUrls.webp1024Url(pageNumber) != null)
                            put(SpreadFileType.WEBP1024, templateUrls.webp1024Url(pageNumber)!!)
                        else
                            put(SpreadFileType.JPEG1024, templateUrls.jpeg1024Url(pageNumber))
                    }
                    else if (templateUrls is Authenticate.Response.VectorLessTemplateUrls){
                        put(SpreadFileType.LARGE, templateUrls.largeUrl(pageNumber))
                    }
                }

                val pathPrefix = getDownloadedPublicationPathPrefix(publicationKey)

                val pageStatus = PageStatus(
                    pageNumber, downloads.entries.associate { (filetype, url) ->
                        val suffix = filetype.filename(pageNumber)
                        // Despite the name, this is the local destination path, built exactly as
                        // getLocalPathForPage builds it. That is why the path lookups and
                        // deletePublicationFiles find the downloaded files.
                        val hash = "${pathPrefix}_${suffix}"

                        Pair(filetype, FileDownload(url, hash))
                    }
                )
                pageStatusByPage[pageNumber] = pageStatus
                pageStatus.downloadDataByFileType.values.forEach { downloadData ->
                    startFileDownload(downloadData, pageStatus)
                }
            }
            Core.log("**** publicationCore adding all files done")
            activeDownload.lockedWithForEachListener { enqueued() }
        }

        private fun startFileDownload(downloadData: FileDownload, pageStatus: PageStatus): HttpCore.Request {
            val (source, destination) = downloadData
            return Core.httpCore.loadDataURL(source, destination) { succeeded, _ ->
                serialCoroutineSuspendActions.launchWithLock {
                    // A queued request is told PENDING first; only its end counts.
                    if (succeeded == HttpCore.Request.Status.DONE)
                        requestDone(downloadData, pageStatus)
                    else if (succeeded == HttpCore.Request.Status.FAILED || succeeded == HttpCore.Request.Status.CANCELLED)
                        requestFailed(downloadData, pageStatus)
                }
            }
        }

        suspend fun requestDone(downloadData: FileDownload, pageStatus: PageStatus) {
            val pageNumber = pageStatus.page
            downloadData.succeeded = true
            fileHandled(true)
            val downloadDataByFileType = pageStatus.downloadDataByFileType
            val missingFilesCount = if (downloadDataByFileType.isNotEmpty()) {
                downloadDataByFileType.filterValues { it.succeeded != true }.size
            } else 0
            // A page is reported ready only when every one of its own files has succeeded. Once a
            // file of the page fails, callbackCalled is already true, so the page is never
            // reported ready, even if its other files succeed later.
            if (!pageStatus.callbackCalled && missingFilesCount == 0) {
                val pageFiles = buildMap {
                    downloadDataByFileType.forEach { (type, downloadData) ->
                        put(type, downloadData.destination)
                    }
                }

                downloadedPages.add(pageNumber)
                fileByTypeByReadyPage[pageNumber] = pageFiles
                // This counter is what isFullyDownloaded compares against pages. It is raised only
                // once per ready page.
                dbPublications.increasePagesDownloaded(publicationDatabaseId)
                pageStatus.callbackCalled = true
                activeDownload.lockedWithForEachListener { pageReady(pageNumber, pageFiles) }
                // The caller's callback gets FirstPageReady once, for whichever page completes
                // first. If no page ever completes, checkComplete sends AllPagesFailed instead.
                // Each download therefore ends in exactly one callback.
                if (downloadedPages.size == 1)
                    activeDownload.lockedCallback(DownloadResult.FirstPageReady(pageNumber, pageFiles))
            }
            checkComplete()
        }

        suspend fun requestFailed(downloadData: FileDownload, pageStatus: PageStatus) {
            val pageNumber = pageStatus.page
            downloadData.succeeded = false
            fileHandled(false)
            if (!pageStatus.callbackCalled) {
                pageStatus.callbackCalled = true
                activeDownload.lockedWithForEachListener { pageFailed(pageNumber) }
            }
            checkComplete()
        }

        private suspend fun fileHandled(succeeded: Boolean) {
            filesHandled++
            activeDownload.lockedWithForEachListener { fileHandled(succeeded, filesHandled, totalFiles) }
        }

        suspend fun checkComplete() {
            // Runs after every file. The download finalizes only once all totalFiles have been
            // handled, and callbackCalled stops it from finalizing twice.
            if (callbackCalled || filesHandled < totalFiles) {
                return
            }

            // The download is marked complete in the database even when no page succeeded.
            dbPublications.completeDownload(publicationDatabaseId)
            callbackCalled = true
            val result = when {
                downloadedPages.size == 0 ->
                    DownloadProgressListener.PagesDownloadedResult.None(fileByTypeByReadyPage)

                downloadedPages.size == pages ->
                    DownloadProgressListener.PagesDownloadedResult.All(fileByTypeByReadyPage)

                else ->
                    DownloadProgressListener.PagesDownloadedResult.Some(fileByTypeByReadyPage)
            }

            activeDownload.lockedWithForEachListener { fileDownloadFinished(result) }
            // The key is freed before the final callback, so a new startDownload issued from
            // inside that callback is not rejected as AlreadyDownloading.
            activeDownloads.remove(activeDownload.publicationKey)
            if (downloadedPages.size == 0)
                activeDownload.lockedCallback(DownloadResult.AllPagesFailed())
        }
    }

    inner class SpreadDataDownloader(val activeDownload: ActiveDownload) {
        private val publicationKey get() = activeDownload.publicationKey

        fun execute(successCallback: suspend (FullPublicationData, Long) -> Unit) {
            // Fetch the spread data file
            val spreadUrl = spreadBaseUrl + UrlUtil.mapAsQueryString(
                    mapOf(
                            "customer" to publicationKey.customer,
                            "catalog" to publicationKey.catalog.toString(),
                    )
            )

            spreadFetcher.fetch(spreadUrl,
                { spreadResponse ->
                    val fullPublicationData = responseToFullPublicationData(spreadResponse)
                    val publicationDatabaseId = populateDatabase(fullPublicationData)
                    successCallback(fullPublicationData, publicationDatabaseId)
                },
                {
                    // A failed spread fetch frees the key and reports GenericallyFailed. No page
                    // download is started.
                    finalizeActiveDownload(activeDownload, DownloadResult.GenericallyFailed("Could not fetch spread data"))
                })
        }


        internal fun responseToFullPublicationData(spreadResponse: Spread.Response): FullPublicationData {
            Core.log("spreadResponse: " + spreadResponse)
            // Both version fields come from spreadVersion. downloadStatus starts null until pages
            // are counted, and expiration is set to the publication date.
            val spreadData = PublicationSpreadData(
                fileType = "vector_jpeg1024",
                version = spreadResponse.spreadVersion,
                enrichmentVersion = spreadResponse.spreadVersion,
            )

            val publicationData = PublicationData(
                customer = spreadResponse.customer,
                catalog = spreadResponse.catalog,
                folderId = spreadResponse.folderId,
                pages = spreadResponse.pages,
                publicationDate = spreadResponse.publicationDate,
                displayName = spreadResponse.displayName,
                spreadData = spreadData,
                downloadStatus = null,
                downloadDate = spreadResponse.publicationDate,
            )

            val pageCategories = spreadResponse.categories.map { categoryData ->
                PageCategory(categoryData.firstPage, categoryData.lastPage, categoryData.displayName)
            }

            val sections = spreadResponse.sections.map { section ->
                PublicationSection(
                    firstPage = section.firstPage,
                    lastPage = section.lastPage,
                    number = section.number,
                    displayName = section.displayName,
                    width = section.width,
                    height = section.height,
                )
            }

            val pageHotspots = mutableListOf<PageHotspot>()
            // Adds one hotspot for each contour of the given hotspot data
            val forEachContourAdd = ContourHotspotAdder(pageHotspots)

            spreadResponse.hotspots.forEach { hotspotsByPage ->
                val page = hotspotsByPage.page

                hotspotsByPage.articles?.forEach { hotspotData ->
                    forEachContourAdd(page, hotspotData, ArticleHotspotFactory(hotspotData))
                }

                hotspotsByPage.enrichments?.forEach { hotspotData ->
                    forEachContourAdd(page, hotspotData) { properties -> UrlPageHotspot(properties, hotspotData.url) }
                }
            }

            return FullPublicationData(
                publicationData = publicationData,
                sections = sections,
                pageCategories = pageCategories,
                pageHotspots = pageHotspots,
            )
        }

        internal suspend fun populateDatabase(fullPublicationData: FullPublicationData): Long {
            val publicationId = databaseMutex.withLock {
                // Looking up and then inserting or updating under databaseMutex keeps one row per
                // publication key. An existing row keeps its id.
                val oldId = dbPublications.lookupPublicationId(activeDownload.publicationKey)

                var id = 0L
                if (oldId == null) {
                    Core.log("Insert publication")
                    id = dbPublications.insertForDownload(fullPublicationData)
                } else {
                    Core.log("Update publication")
                    id = oldId
                    dbPublications.updateForDownload(id, fullPublicationData)
                }
                id
            }

            activeDownload.lockedWithForEachListener { databasePopulated() }
            return publicationId
        }

    }

    internal suspend fun finalizeActiveDownload(activeDownload: ActiveDownload, result: DownloadResult) {
        // Freed before the callback for the same reason as in checkComplete.
        activeDownloads.remove(activeDownload.publicationKey)
        activeDownload.lockedCallback(result)
    }
}
