/*
 * Runs a prioritised, deduplicating download scheduler: callers enqueue content requests (text
 * keyed by URL) or data requests (files keyed by destination path), and a single polling loop
 * dispatches them onto IO coroutines, limited by an eight-permit semaphore. loadContentURL and
 * loadDataURL add a request under queueLock and then call runLoop. The loop repeatedly calls
 * emptyQueue, which promotes waiting duplicates, sweeps finished entries, picks the
 * highest-priority pending request and hands it to processContentRequest or processDataRequest. A
 * second caller for a key that is already queued joins that request's callbacks, or, if it has
 * ended, parks in waitQueue until the ended entry is swept. Content requests may be answered from
 * diskCache according to their CachePolicy, and failedHelper falls back to cached copies after a
 * failed load.
 */
package com.velrotor.core

import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlin.properties.Delegates
import kotlin.random.Random

class HttpCore {
    internal val httpContentClient = HttpClient(HttpContentClientConfig)
    private val httpDataClient = HttpClient(HttpDataClientConfig)
    /**
     * Queueing, dispatch and cancellation coroutines start here on the Default dispatcher; the
     * launches that do network or disk work switch to IO.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    internal var debugMode = false

    internal val diskCache = HttpCoreCache()

    private val maxLoads = 8
    /**
     * Limits concurrent loads to eight; processContentRequest and processDataRequest take a permit
     * with tryAcquire, and emptyQueue stops dispatching when no permit is left.
     */
    internal val limitLoadSemaphore = Semaphore(maxLoads)
    /**
     * Guards the three queue maps and waitingRequests; it is held by the enqueue coroutines,
     * emptyQueue, cancellation and the priority changers.
     */
    private val queueLock = kotlinx.coroutines.sync.Mutex()
    /**
     * Held for as long as a dispatch loop is alive, so at most one runLoop loop polls the queues
     * at a time.
     */
    private val runLock = kotlinx.coroutines.sync.Mutex()
    /**
     * Serialises every diskCache read made while serving a content request or falling back after a
     * failure.
     */
    internal val cacheLock = kotlinx.coroutines.sync.Mutex()

    private val contentQueue = mutableMapOf<String,Request>()
    private val dataQueue = mutableMapOf<String,Request>()
    /**
     * Holds a later request whose key matches a queued request that no longer accepts callbacks;
     * it moves to its own queue once the earlier entry has been swept. Content and data keys share
     * this map.
     */
    private val waitQueue = mutableMapOf<String,Request>()

    /**
     * The dispatch loop keeps running while contentRequests + dataRequests + waitingRequests is
     * above zero; the loop reads contentRequests and dataRequests but never changes them.
     */
    internal var contentRequests = 0
    internal var dataRequests = 0
    /**
     * Counted up each time processContentRequest starts a live load; nextInRequestQueue prefers
     * content only while this is below 2.
     */
    internal var contentLoadCounter = 0
    private var waitingRequests = 0


    /**
     * As handled below: LIVEONLY never reads the cache and fails outright; NEVER skips the cache
     * before loading but still falls back to it after a failed load; IMMEDIATELY serves a copy up
     * to maxStaleness old and reloads; DEFAULT serves a copy up to acceptedStaleness old and
     * otherwise loads.
     */
    enum class CachePolicy {
        LIVEONLY,
        NEVER,
        IMMEDIATELY,
        DEFAULT
    }

    /**
     * Declaration order is the ranking, because nextInQueue takes the maximum: HIGH beats MEDIUM,
     * and MEDIUM beats LOW.
     */
    enum class Priority {
        LOW,
        MEDIUM,
        HIGH
    }

    /**
     * Staleness values are counted in seconds, as the one-year default shows. The defaults are
     * MEDIUM, DEFAULT, 300, one year and 10.
     */
    class HttpParameters(var priority: Priority, var cachePolicy: CachePolicy, var acceptedStaleness: Long, var maxStaleness: Long, var timeout: Long) {
        constructor() : this(emptyMap<String, Any>())
        /**
         * Builds parameters from loosely typed options, and any missing key or unrecognised value
         * falls back to its default. Strings are matched exactly, so "High" gives MEDIUM, while
         * both "none" and "never" give NEVER.
         */
        constructor(map: Map<String, Any?>) : this(
                when (map["priority"]) {
                    "high" -> Priority.HIGH
                    "low" -> Priority.LOW
                    else -> Priority.MEDIUM
                },
                when (map["cache-policy"]) {
                    "none" -> CachePolicy.NEVER
                    "never" -> CachePolicy.NEVER
                    "live" -> CachePolicy.LIVEONLY
                    "immediately" -> CachePolicy.IMMEDIATELY
                    else -> CachePolicy.DEFAULT
                },
                map["accepted-staleness"].let {
                    // Only Int and Long values are accepted: 60 gives 60L, while 60.0 or "60" give
                    // the default of 300.
                    when (it) {
                        is Int -> it.toLong()
                        is Long -> it
                        else -> 5 * 60L
                    }
                },
                map["max-staleness"].let {
                    when (it) {
                        is Int -> it.toLong()
                        is Long -> it
                        else -> 365 * 24 * 60 * 60L // 1 year
                    }
                },
                map["timeout"].let {
                    when (it) {
                        is Int -> it.toLong()
                        is Long -> it
                        else -> 10L
                    }
                }
        )
    }

    /**
     * One download with its state, timing statistics and the callbacks of everyone waiting on it.
     * Status and priority are delegated to observer objects that are handed the request itself,
     * and HttpCore moves the status along as the load progresses.
     */
    @Suppress("UNUSED")
    class Request(val url: String, val type: Type, httpParameters: HttpParameters, val destinationPath: String?) {
        enum class Type { DATA, CONTENT }
        enum class Status { CREATING, PENDING, RUNNING, CANCELLED, FAILED, DONE }

        var status: Status by RequestStatusObserver(Status.CREATING, this)
        var job: Job? = null
        // Content requests are keyed by url, data requests by their destination path
        val key: String = when(type) {
            Type.CONTENT -> url
            // A DATA request built without a destination path throws a NullPointerException here,
            // at construction.
            Type.DATA -> destinationPath!!
        }
        var content: String? = null
        private var bytesDownloaded = 0
        /**
         * Creation, execution and completion times are epoch milliseconds that feed
         * dumpRequestStatistics; executedAt stays 0 until markExecuted is called.
         */
        private var createdAt: Long = Clock.System.now().toEpochMilliseconds()
        private var executedAt = 0L
        internal var completedAt = 0L
        val acceptedStaleness: Long = httpParameters.acceptedStaleness
        val maxStaleness: Long = httpParameters.maxStaleness
        val timeout: Long = httpParameters.timeout
        val cachePolicy: CachePolicy = httpParameters.cachePolicy
        /**
         * Priority can change after queueing through lowPriority, highPriority and
         * setGroupPriority; nextInQueue reads it again on each pass.
         */
        var priority: Priority by RequestPriorityObserver(httpParameters.priority, this)
        /**
         * Set once the request is stored in a queue map; cancelRequest uses it to choose between
         * cancelling through HttpCore and cancelling in place.
         */
        var queued = false
        /**
         * Each request starts with its own random group string; it is a var, so callers can give
         * several requests the same value for cancelGroup and setGroupPriority.
         */
        var group: String = Random.nextLong().toString()
        private val callbacks: MutableList<(Status, Request) -> Unit> = mutableListOf()
        /**
         * Guards callbacks: doCallback holds it while delivering, and addCallback and cancel only
         * try it, so they give up rather than wait while a delivery runs.
         */
        private val statusLock = Mutex()

        constructor(url: String) : this (url, Type.CONTENT, HttpParameters(), null)
        constructor(url: String, httpParameters: HttpParameters) : this (url, Type.CONTENT, httpParameters, null)
        constructor(url: String, destinationPath: String) : this (url, Type.DATA, HttpParameters(), destinationPath)

        fun markExecuted() {
            executedAt = Clock.System.now().toEpochMilliseconds()
        }

        /**
         * Formats milliseconds as whole seconds and remainder, so 1250 gives "1.250".
         */
        private fun fm(milliseconds: Long): String {
            val msStr = milliseconds % 1000
            return "${milliseconds / 1000}." + msStr.toString()
        }

        private fun dumpRequestStatistics () {
            val waitingTime = executedAt - createdAt
            val executingTime = completedAt - executedAt
            val totalTime = completedAt - createdAt
            // Logs only after completedAt has been set; before that, totalTime is 0 minus the
            // creation time and so negative.
            if (totalTime > 0) {
                Core.log("**** Request: $url\n" +
                    " total: ${fm(totalTime)}" +
                    " waited: ${fm(waitingTime)}" +
                    " executing: ${fm(executingTime)}" +
                    " bytes: $bytesDownloaded")
            }
        }

        /**
         * A request counts as in flight until it is cancelled, fails or is done, and only
         * in-flight requests accept new callbacks.
         */
        fun inflight(): Boolean {
            return status == Status.CREATING || status == Status.PENDING || status == Status.RUNNING
        }

        /**
         * Cancels the running job only when a single callback is registered, so a load shared by
         * several requesters keeps running; if a delivery holds statusLock, nothing happens.
         */
        internal fun cancel() {
            if (statusLock.tryLock()) {
                if (callbacks.size == 1) {
                    job?.cancel()
                }
                statusLock.unlock()
            }
        }

        /**
         * Delivers one status to every callback on an IO coroutine, so the caller does not block.
         * While it holds statusLock, addCallback is refused, and clearCallbacks empties the list
         * after delivery.
         */
        internal fun doCallback(withStatus: Status, clearCallbacks: Boolean) {
            CoroutineScope(Dispatchers.IO).launch {
                statusLock.withLock {
                    callbacks.forEach {
                        it(withStatus, this@Request)
                    }
                    if (clearCallbacks) {
                        callbacks.clear()
                    }
                }
            }
        }

        /**
         * A queued request is cancelled through Core.httpCore, so its queue entry is marked and
         * later swept. A request that was never queued is cancelled in place, and its callbacks
         * are dropped first, so none of them hear the outcome.
         */
        @Suppress("UNUSED")
        fun cancelRequest() {
            if (queued) {
                Core.httpCore.cancelRequest(this)
            }
            else {
                status = Status.CANCELLED
                callbacks.clear()
                job?.cancel()
            }
        }

        /**
         * Snapshot that processContentRequest takes to keep the original requesters before the
         * request is marked DONE.
         */
        internal fun callbacksCopy() = callbacks.toList()

        /**
         * Returns true only when the lock was free and the request is still in flight; addToQueue
         * treats false as a signal to route the caller to waitQueue.
         */
        fun addCallback(callback: (Status, Request) -> Unit): Boolean {
            var res = false
            if (statusLock.tryLock()) {
                if (inflight()) {
                    callbacks.add(callback)
                    res = true
                }
                statusLock.unlock()
                return res
            }
            return res
        }

        fun dump(): String {
            var s = StringBuilder()
            s.append("** url: $url")
            s.appendLine()
            s.append("** status: $status")
                .appendLine()
            s.append("** job: $job")
                .appendLine()
            return s.toString()
        }

        /**
         * Stores the latest byte count, replacing any earlier value rather than adding to it.
         */
        fun bytesDownload(bytes: Int) {
            bytesDownloaded = bytes
        }
    }

    /**
     * This overload discards the returned Request, so the caller has nothing to cancel or inspect.
     */
    fun loadContentURL(url: String, callback: (Request.Status, Request) -> Unit) {
        loadContentURL(url, HttpParameters(), callback)
    }

    /**
     * Returns at once while the request is queued on a coroutine, so the returned object may still
     * be CREATING. If the URL is already queued and still in flight, the callback joins that
     * request, and the returned Request is never queued or run.
     */
    fun loadContentURL(url: String, httpParameters: HttpParameters, callback: (Request.Status, Request) -> Unit) : Request {
        val request = Request(url, httpParameters)
        scope.launch(Dispatchers.Default) {
            queueLock.withLock {
                addToQueue(contentQueue, request, callback)
            }
            // runLoop is called after the lock is released; if a loop is already running, it
            // returns immediately and that loop picks the request up.
            runLoop()
        }
        return request
    }

    fun loadDataURL(url: String, destinationPath: String, callback: (Request.Status, Request) -> Unit) : Request {
        val request = Request(url, destinationPath)
        // If the destination file already exists, the queue is skipped: the request is marked
        // PENDING and completeDataLoad finishes it without a download.
        if (Core.platform.fileExists(destinationPath)) {
            request.addCallback(callback)
            request.status = Request.Status.PENDING
            scope.launch(Dispatchers.Default) { completeDataLoad(request) }
            return request
        }
        scope.launch(Dispatchers.Default) {
            queueLock.withLock {
                addToQueue(dataQueue, request, callback)
            }
            runLoop()
        }
        return request
    }

    /**
     * Example: A queues URL U and is pending, so B for U adds its callback to A and returns. If A
     * is already DONE but not yet swept, B's own request is parked in waitQueue and
     * waitingRequests goes from 0 to 1; a third caller C then attaches to B.
     */
    private fun addToQueue(queue: MutableMap<String, Request>, request: Request, callback: (Request.Status, Request) -> Unit) {
        if (queue.containsKey(request.key)) {
            val riq = queue[request.key]!!
            if (riq.addCallback(callback)) { // Queued request still in flight - it takes the callback
                return
            }
            if (!waitQueue.containsKey(request.key)) {
                request.addCallback(callback)
                waitQueue[request.key] = request
                waitingRequests++
            } else {
                waitQueue[request.key]?.addCallback(callback)
            }
        } else { // Add new request to queue
            // The callback is attached while the request is still CREATING, because addCallback
            // refuses requests that are no longer in flight.
            request.addCallback(callback)
            request.queued = true
            queue[request.key] = request
            request.status = Request.Status.PENDING
        }
    }

    /**
     * Starts the single dispatch loop unless one already holds runLock. The loop calls emptyQueue
     * until the three counters sum to zero, pausing 10 ms when nothing was dispatched and nothing
     * is waiting.
     */
    fun runLoop() {
        if (!runLock.tryLock()) {
           return
        }
        CoroutineScope(Dispatchers.Default).launch {
            while (true) {
                if (contentRequests + dataRequests + waitingRequests > 0) {
                    if (!emptyQueue(true) && waitingRequests == 0) {
                        if (waitingRequests == 0) {
                            delay(10) // wait for 1/100th of a second
                        }
                        else {
                            delay(333) // wait for 1/3 of a second
                        }
                    }
                }
                else
                    break
            }
            // runLock is released inside queueLock and the counters are checked again. A request
            // added while the loop was exiting found runLock held and returned, so without this
            // restart it would sit unserved.
            val pending = queueLock.withLock {
                runLock.unlock()
                contentRequests + dataRequests + waitingRequests > 0
            }
            if (pending) {
                runLoop()
            }
        }
    }

    private fun emptyWaitQueue() {
        // The values are copied first because the loop removes entries from waitQueue while it
        // goes through them.
        val arr: ArrayList<Request> = ArrayList(waitQueue.size)
        for ((_, value) in waitQueue) {
            arr.add(value)
        }
        for (wr in arr) {
            // Cancelled waiters are dropped and uncounted without ever being queued.
            if (wr.status == Request.Status.CANCELLED) {
                waitQueue.remove(wr.key)
                waitingRequests--
                continue
            }
            // A waiter moves only once its key has left its queue, that is, after sweepQueue
            // removed the ended entry. emptyQueue calls this before sweeping, so the move happens
            // on the pass after the sweep.
            if (wr.type == Request.Type.DATA && !dataQueue.containsKey(wr.key)) {
                dataQueue[wr.key] = wr
                wr.queued = true
                wr.status = Request.Status.PENDING
                waitQueue.remove(wr.key)
                waitingRequests--
            }
            if (wr.type == Request.Type.CONTENT && !contentQueue.containsKey(wr.key)) {
                contentQueue[wr.key] = wr
                wr.queued = true
                wr.status = Request.Status.PENDING
                waitQueue.remove(wr.key)
                waitingRequests--
            }
        }
    }

    private fun sweepQueue(queue: MutableMap<String, Request>) {
        // Ended entries leave the queue so that their keys can take a new request.
        queue.entries.removeAll {
            it.value.status == Request.Status.DONE || it.value.status == Request.Status.FAILED
        }
        // Cancelled entries are only marked DONE here and are removed by the next sweep, so a
        // cancelled entry takes two passes to disappear.
        queue.filter { it.value.status == Request.Status.CANCELLED || it.value.status == Request.Status.FAILED }.forEach {
            it.value.status = Request.Status.DONE
        }
    }

    private fun emptyQueue(startup: Boolean = false) : Boolean {
        // Returns false without touching the queues when every permit is taken or another caller
        // holds queueLock; runLoop then tries again on a later pass.
        if (limitLoadSemaphore.availablePermits == 0) {
            return false
        }
        if (!queueLock.tryLock()) {
            return false
        }
        emptyWaitQueue()
        sweepQueue(contentQueue)
        sweepQueue(dataQueue)
        val request = nextInRequestQueue()
        // Marked RUNNING before queueLock is released, so a parallel pass cannot pick the same
        // request; if the process step then finds no permit, it sets PENDING again.
        request?.status = Request.Status.RUNNING
        queueLock.unlock()
        if (request != null) {
            if (request.type == Request.Type.CONTENT) {
                processContentRequest(request)
            }
            if (request.type == Request.Type.DATA) {
                // Since we have a check for the presence of this data before we continue, we have to return the result in order to start the the next request
                val res = processDataRequest(request)
                // Each recursion disposes of one more data request whose file already exists,
                // until a request is dispatched or none is left.
                if (!res) {
                    // The data was already present - start a new request
                    return emptyQueue()
                }
            }
            return true
        }
        return false
    }

    private fun nextInQueue(queue: Map<String, Request>): Request? {
        // Only PENDING requests compete. Among equal priorities, maxByOrNull keeps the first one
        // found, which in the insertion-ordered map from mutableMapOf is the oldest entry.
        val filteredMap : Map<String, Request> = queue.filterValues{ it.status == Request.Status.PENDING }
        return filteredMap.maxByOrNull{it.value.priority}?.value
    }

    /**
     * Get the next pending request. Content requests are taken while fewer than two
     * content loads are counted; otherwise the data queue is used.
     */
    private fun nextInRequestQueue(): Request? {
        // contentLoadCounter is raised by processContentRequest, so once it reaches 2 the data
        // queue is served instead.
        if (contentLoadCounter < 2 && contentRequests > 0) {
            return nextInQueue(contentQueue)
        }
        else {
            return nextInQueue(dataQueue)
        }
    }

    private fun processDataRequest(request: Request): Boolean {
        val destinationPath = request.destinationPath!!
        // If the file appeared after queueing, the request ends as DONE without a load, and
        // returning false tells emptyQueue to dispatch another request.
        if (Core.platform.fileExists(destinationPath)) {
            request.markExecuted()
            request.status = Request.Status.DONE
            return false
        }
        // The permit is taken on a separate coroutine, so true is returned before the load has
        // actually started.
        scope.launch(Dispatchers.IO) {
            if (limitLoadSemaphore.tryAcquire()) {
                val job = scope.launch(Dispatchers.IO) {
                    ProcessDataRequestJob(request, this@HttpCore).run()
                }
                request.job = job
            } else {
                // If the semaphore fails, put the request back into the queue
                request.status = Request.Status.PENDING
            }
        }
        return true
    }

    private fun processContentRequest(request: Request) {
        scope.launch (Dispatchers.IO) {
            if (debugMode) {
                Core.log("HttpCore: processContentRequest ${request.cachePolicy} ${request.acceptedStaleness} ${request.url}")
            }
            if (request.cachePolicy != CachePolicy.NEVER && request.cachePolicy != CachePolicy.LIVEONLY) { // if CachePolicy is never or liveonly - don't load from cache
                cacheLock.withLock {
                    // A cached copy within acceptedStaleness ends the request at once, with no
                    // permit taken and no network load.
                    diskCache.getContent(request.url, request.acceptedStaleness)?.let {
                        if (debugMode) {
                            Core.log("HttpCore: processContentRequest fulfilled from cache ${request.url}")
                        }
                        request.markExecuted()
                        request.content = it
                        request.status = Request.Status.DONE
                        return@launch
                    } ?: run { // Item not in cache by acceptedStaleness time
                        // Example with the defaults: a copy 10 minutes old misses the 300-second
                        // window but lies within one year, so it is served now and a reload is
                        // queued. A copy older than a year falls through to a live load.
                        if (request.cachePolicy == CachePolicy.IMMEDIATELY) {
                            diskCache.getContent(request.url, request.maxStaleness)?.let { // If we have a cached version - return immediately
                                // The requesters hear the cached copy now and the reload when it is done.
                                val requesters = request.callbacksCopy()
                                request.markExecuted()
                                request.content = it
                                request.status = Request.Status.DONE
                                if (debugMode) {
                                    Core.log("HttpCore: processContentRequest fulfilled from cache (adding load) ${request.url}")
                                }
                                // The reload uses NEVER, so it skips the cache, and LOW, so it
                                // waits behind other work. Its result goes through
                                // ContentRequestStatusHandler and, when DONE, also to the
                                // requesters captured above.
                                loadContentURL(request.url, HttpParameters(mapOf("cache-policy" to "none", "priority" to "low"))) { status, reload ->
                                    ContentRequestStatusHandler(status, reload)
                                    if (status == Request.Status.DONE) requesters.forEach { it(status, reload) }
                                }
                                return@launch
                            }
                        }
                    }
                }
            }
            // Without a free permit, the request goes back to PENDING and a later pass retries it;
            // contentLoadCounter counts only loads that actually started.
            if (limitLoadSemaphore.tryAcquire()) {
                contentLoadCounter++
                val job = scope.launch(Dispatchers.IO) {
                    ProcessContentRequestJob(request, this@HttpCore).run()
                }
                request.job = job
            }
            else {
                // If the semaphore fails, put the request back into the queue
                request.status = Request.Status.PENDING
            }
        }
    }

    /**
     * Called when a content load fails. Reports the failure and, unless the request is
     * live only, falls back to cached content within the maximum staleness.
     */
    internal fun failedHelper(request: Request) {
        Core.errorLog("HttpCore: failedHelper() failed url: ${request.url} ${request.cachePolicy}")
        Core.toastCore.addToastToQueue(ToastInfo(
            Core.translate("Unable to update content"), null, "error",
            toastInfoType = ToastInfoType.ALERT, toastType = ToastType.GLOBAL))
        // Only LIVEONLY fails without consulting the cache; NEVER and DEFAULT requests still fall
        // back to a cached copy.
        if (request.cachePolicy == CachePolicy.LIVEONLY) {
            request.status = Request.Status.FAILED
            return
        }
        if (request.cachePolicy == CachePolicy.IMMEDIATELY) {
            if (request.status == Request.Status.DONE) {
                return // Request already served from immediate cache
            }
        }
        // The fallback accepts any copy up to maxStaleness old, however fresh the request asked
        // for; if there is none, the request ends FAILED.
        scope.launch(Dispatchers.IO) {
            cacheLock.withLock {
                diskCache.getContent(request.url, request.maxStaleness)?.let {
                    if (debugMode) {
                        Core.log("HttpCore: processContentRequest fulfill from cache after fail ${request.url}")
                    }
                    request.content = it
                    request.status = Request.Status.DONE
                } ?: run {
                    request.status = Request.Status.FAILED
                }
            }
        }
    }

    /**
     * The url parameter receives the queue key, which for data requests is the destination path.
     */
    private fun cancelInQueue(queue: MutableMap<String, Request>, url: String) {
        // A request that has ended stays as it is: it was counted out when it ended.
        if (queue.containsKey(url) && queue[url]?.status != Request.Status.DONE && queue[url]?.status != Request.Status.FAILED) {
            // The job is cancelled before the status is set, so an active load stops; a pending
            // entry has no job and only gets the mark.
            queue[url]?.job?.cancel()
            queue[url]?.status = Request.Status.CANCELLED // We mark the Request as cancelled, leaving the cleanup to the sweeper. DO NOT remove entry here directly.
        }
    }

    /**
     * Waiting requests are never marked queued, so Request.cancelRequest cancels them in place,
     * and emptyWaitQueue later drops them.
     */
    fun cancelRequest(request: Request) {
        scope.launch (Dispatchers.IO) {
            queueLock.withLock {
                if (request.type == Request.Type.DATA) {
                    cancelInQueue(dataQueue, request.key)
                } else {
                    cancelInQueue(contentQueue, request.url)
                }
            }
        }
    }

    fun cancelGroup(group: String) {
        scope.launch (Dispatchers.IO) {
            queueLock.withLock {
                // Each cancelRequest here launches its own coroutine that waits for queueLock, so
                // queued members are marked only after this block releases the lock; members that
                // were not queued are cancelled at once.
                requestsInGroup(group).forEach {
                    it.cancelRequest()
                }
            }
        }
    }

    /**
     * This and the next two methods set a priority on every request in the content, data and wait
     * queues that the filter built from the given request selects.
     */
    fun lowPriority(request: Request) {
         scope.launch(Dispatchers.IO) {
             queueLock.withLock {
                  requestsWithFilter(LowPriorityUrlMatch(request)).forEach { it.priority = Priority.LOW }
             }
         }
    }

    fun mediumPriority(request: Request) {
        scope.launch(Dispatchers.IO) {
            queueLock.withLock {
                requestsWithFilter(MediumPriorityUrlMatch(request)).forEach { it.priority = Priority.MEDIUM }
            }
        }
    }

    fun highPriority(request: Request) {
        scope.launch(Dispatchers.IO) {
            queueLock.withLock {
                requestsWithFilter(HighPriorityUrlMatch(request)).forEach { it.priority = Priority.HIGH }
            }
        }
    }

    /**
     * For HIGH, the other high-priority requests chosen by the predicate are first lowered to
     * MEDIUM. The group's members, collected beforehand, are set last, so they end at the
     * requested priority even if the lowering reached them.
     */
    fun setGroupPriority(group: String, priority: Priority) {
        scope.launch(Dispatchers.IO) {
            queueLock.withLock {
                var inGroup = requestsInGroup(group)
                if (priority == Priority.HIGH) {
                    requestsWithFilter(OtherHighPriorityRequestPredicate(group)).forEach { it.priority = Priority.MEDIUM }
                }
                inGroup.forEach { it.priority = priority }
            }
        }
    }

    private fun requestsInGroup(group: String): List<Request> {
        return requestsWithFilter(RequestsInGroupPredicate(group))
    }

    /**
     * Returns a fresh list in content, data and wait order, so callers can act on the requests
     * without changing the maps.
     */
    private fun requestsWithFilter(filter: ((Request) -> Boolean)): List<Request> {
        val list: MutableList<Request> = mutableListOf()
        list.addAll(contentQueue.values.filter(filter))
        list.addAll(dataQueue.values.filter(filter))
        list.addAll(waitQueue.values.filter(filter))
        return list.toList()
    }

    /**
     * Reports queue sizes and how many entries are still in flight, either as one summary line or,
     * when extended, followed by every request's own dump.
     */
    @Suppress("UNUSED")
    fun dump(extended: Boolean = false) : String {
        val s = StringBuilder()
        val contentQueueSize = contentQueue.size
        val dataQueueSize = dataQueue.size
        val waitQueueSize = waitQueue.size
        var contentQueues = 0
        contentQueue.forEach {
            if (it.value.inflight()) {
                contentQueues++
            }
        }
        var dataQueues = 0
        dataQueue.forEach {
            if (it.value.inflight()) {
                dataQueues++
            }
        }
        if (extended) {
            s.append("*** Content Queue Size: $contentQueueSize inFlight: $contentQueues:")
                .appendLine()
            contentQueue.forEach {
                s.append(it.value.dump())
                    .appendLine()
            }
            s.append("*** Data Queue Size: $dataQueueSize inFlight: $dataQueues:")
                .appendLine()
            dataQueue.forEach {
                s.append(it.value.dump())
                    .appendLine()
            }
            if (waitQueueSize > 0) {
                s.append("*** Wait Queue Size: $waitQueueSize:")
                    .appendLine()
                waitQueue.forEach {
                    s.append(it.value.dump())
                        .appendLine()
                }
            }
        }
        else {
            s.append("*** PQ s: $contentQueueSize i: $contentQueues  SQ s: $dataQueueSize i: $dataQueues  WQ s: $waitQueueSize")
        }
        return s.toString()
    }

    /**
     * Each call creates its own HttpClient and posts the body on an IO coroutine, returning before
     * the post completes.
     */
    fun debugPost(url: String, body: String) {
        val debugWebOut = HttpClient()
        CoroutineScope(Dispatchers.IO).launch {
            com.velrotor.core.debugPost(debugWebOut, url, body)
        }
    }

}
