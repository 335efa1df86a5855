/*
 * Keeps one configuration tree in memory and runs the single background loop that applies every
 * change to it. A configuration comes from a URL or a JSON string. createInMemoryMap expands it
 * into mutable maps and registers nested maps as subscribable nodes, giving each an Id when the
 * JSON has none, except maps under data, source or internal keys. A template-resolved static copy
 * is kept beside the tree and becomes the fallback once the load is acknowledged. Callers queue
 * updates, replacements and removals through runOnLoop, and the loop started by startCoreLoop
 * drains those queues in double-buffered batches. It also feeds DataVerse changes, hashes changed
 * nodes to notify subscribers, then runs clean-loop work, idle work and pollers.
 */
package com.velrotor.core

import com.velrotor.core.Core.Companion.configurationCore
import com.velrotor.core.Core.Companion.dataVerseCore
import com.velrotor.core.Core.Companion.errorLog
import com.velrotor.core.Core.Companion.httpCore
import com.velrotor.core.Core.Companion.log
import com.velrotor.core.Core.Companion.platform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlin.random.Random
import kotlin.math.min
import kotlin.random.nextUInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.async
import kotlin.math.max
import kotlin.ranges.coerceIn

/**
 * A mutable node as built by createInMemoryMap: keys are property names that may carry options
 * after a colon, and values are scalars, lists or further nodes.
 */
typealias ConfigurationNode = MutableMap<String, Any?>
typealias Node = Map<String, Any?>
private const val TAG = "ConfigurationCore"
/**
 * Marker that applyListOptions returns when a slice, minimum, index, first or last option finds
 * nothing; valueAtPath reads the same text as no value.
 */
private const val UNDEFINED = "__UNDEFINED__"

/**
 * Owns one configuration at a time, and every load replaces its nodes, queues and registries
 * through resetConfigurationCore. The methods ending in Unsafe change the tree directly; their
 * public counterparts mark the tree dirty and hand them to the loop through the queues guarded by
 * commandLock.
 */
class ConfigurationCore {

    /**
     * Name taken from the loaded JSON, or "unknown" when missing; it prefixes persistent-state
     * file names, so saved state is only merged back into a configuration of the same name.
     */
    var activeConfigurationName: String? = null
    /**
     * Set whenever the tree changes; while set, the loop hashes changed nodes and holds back
     * clean-loop callbacks, and runOnNextCleanLoop queues instead of running at once.
     */
    var configurationDirty = false
    /**
     * Asks the loop to call dataVerseCore.deliver(); loadFromString sets it after each load.
     */
    var dataSourceDirty = false
    /**
     * Asks the loop to re-import the sources listed under Configuration.DataVerse; loads and
     * addDataSourceToConfiguration set it.
     */
    var dataVerseDirty = false
    /**
     * When set, each pass that ends its commands with a clean tree asks dataVerseCore to remove
     * dangling sources.
     */
    var dataVerseTargetsDirty = false
    /**
     * Milliseconds of idle sleep summed since the pollers were last credited; each time it passes
     * 2000 the total is added to every poller and 2000 is subtracted.
     */
    private var delaySinceLastUpdate: Long = 0
    /**
     * Callback handed to stopCoreLoop; the loop runs it and exits only once both the command head
     * and the clean-loop head are empty.
     */
    private var stopCommand: (() -> Unit)? = null
    /**
     * Scope of the running loop; null until startCoreLoop, so addPoller, removePoller and
     * stopCoreLoop do nothing before the first start.
     */
    private var runLoopScope: CoroutineScope? = null
    /**
     * Counts consecutive resolvePendingDataSources calls that found work; reset to 0 by a call
     * that finds the list empty.
     */
    private var unresolvedCount = 0
    /**
     * Sleep after each idle pass, in ms: reset to 10 by any busy pass and grown by 5 per idle pass
     * up to 200, so a run of idle passes sleeps 15, 20, 25 … 200.
     */
    private var runLoopDelay = 150L


    /**
     * Shares this core; createInMemoryMap, updateConfigurationAtIdUnsafe and the resolve passes
     * call it to parse embeds, source properties and templates.
     */
    internal val embedsHelper = ConfigurationCoreEmbedsHelper(this)

    /**
     * Set while loadConfiguration waits for the download; the loop then sleeps in 200 ms steps
     * before touching the tree, unless a stop command is pending.
     */
    private var pauseRunLoop = false

    // STATE
    var configuration = mutableMapOf<String, Any?>()
    /**
     * Template-resolved deep copy of the loaded JSON without internal '_' keys;
     * acknowledgeConfigurationIsRunning saves it as the fallback, and staticConfigurationAtId and
     * valueInStaticConfiguration search it.
     */
    private var staticConfiguration: Map<String, Any?> = mapOf()

    /**
     * Registry of subscribable nodes by Id, filled at the end of createInMemoryMap;
     * removeSubscribableNode takes entries out and moves their subscribers aside.
     */
    private val subscribableNodes = mutableMapOf<String, SubscribableNode>()
    /**
     * Ids with at least one change subscriber; only nodes that are in both this set and
     * nodesWithChanges are hashed on a dirty pass.
     */
    private val nodesWithSubscribers = mutableSetOf<String>()
    /**
     * Template values by bare property name. populateTemplateNodeMap fills it before the tree is
     * built, which decides how createInMemoryMap treats template keys it meets again.
     */
    private val templateNodeMap = mutableMapOf<String, Any?>()
    /**
     * Every node map by Id, registered in createInMemoryMap before its children are built so that
     * lookups made during construction can already find the parent.
     */
    private val mutableNodeMap = mutableMapOf<String, MutableMap<String, Any?>>()
    /**
     * Ids whose clean() returns false, which holds back change reports until the id is removed
     * again.
     */
    internal val pauseList = mutableSetOf<String>()
    /**
     * Ids changed since the last dirty pass, each node together with its ancestors; after a pass
     * only the nodes whose clean() refused remain.
     */
    private val nodesWithChanges = mutableSetOf<String>()

    /**
     * Pollers by name, read and changed only under commandLock.
     */
    private var pollCommandQueue = mutableMapOf<String, Poller>()
    /**
     * Copy-from-source requests that resolveDeferredLookup retries on load and on idle passes
     * until the source value exists.
     */
    internal val deferredLookup = mutableListOf<DeferredLookup>()
    /**
     * Embeds waiting for a later pass; addPartlyResolved keeps one entry per target node and
     * property.
     */
    internal val partlyResolved = mutableListOf<PartlyResolved>()
    /**
     * Data sources whose node may not exist yet; resolvePendingDataSources takes one entry per
     * idle pass.
     */
    val pendingDataSources = mutableListOf<PendingDataSource>()
    /**
     * Change subscribers of removed nodes by Id, parked until purgeStoredSubscribers hands them to
     * a node rebuilt with the same Id or drops them.
     */
    val storedChangeSubscribers = mutableMapOf<String, MutableList<SubscribableNode.ChangeSubscriber>>()
    /**
     * Removal subscribers of removed nodes; those whose Id gets no new node have their callback
     * run on a later clean loop.
     */
    val storedRemovalSubscribers = mutableMapOf<String, MutableList<SubscribableNode.RemovalSubscriber>>()

    /**
     * Marker file written with name-version on each load and deleted on acknowledgement; finding
     * it at the next load means the previous load was never acknowledged.
     */
    private val running = "Configurations/running"

    /**
     * A second request for the same node and property is ignored while the first is still queued,
     * whatever its action or input.
     */
    fun addPartlyResolved(targetNode: String, targetProperty: String, action: String, input: String) {
        val found = partlyResolved.find {
            it.targetNode == targetNode && it.targetProperty == targetProperty
        }
        if (found == null) {
            partlyResolved.add(
                PartlyResolved(
                    targetNode, targetProperty, action, input
                )
            )
        }
    }
    /**
     * Each entry is handled once per call. The queue is copied and cleared first, so anything
     * queued while handling goes to the next call instead of being looped over now, and entries
     * whose node is gone are dropped.
     */
    fun resolvePartlyResolved() {
        if (partlyResolved.isNotEmpty()) {
            val toResolve = partlyResolved.toList()
            partlyResolved.clear()
            toResolve.forEach {
                val (targetNode, targetProperty, action, input) = it
                // Runs the embed against the node, then re-parses the node's own source properties
                // against the updated node.
                mutableNodeMap[targetNode]?.let { target ->
                    this.embedsHelper.handleEmbed(targetProperty, action, input, target)
                    embedsHelper.parseSourceProperty(target, target)
                }
            }
            // Only reported occasionally, as unresolved entries are retried on every pass
            if (partlyResolved.isNotEmpty() && Random.nextInt(0, 100) == 50) {
                // The draw hits 50 with a chance of 1 in 100 per call.
                errorLog("ConfigurationCore unable to resolve all in queue: $partlyResolved")
            }
        }
    }


    /**
     * Loads the JSON saved by acknowledgeConfigurationIsRunning. On success the loop is unpaused
     * and restarted if it had stopped, and doneLoading(true) waits for an idle pass. On a missing
     * file or a parse failure, doneLoading(false) is called at once on the current thread.
     */
    fun revertToLastValidConfiguration(doneLoading: (Boolean) -> Unit) {
        errorLog("ConfigurationCore: revertToLastValidConfiguration() attempting to revert to working configurations")

        if (platform.fileExists("Configurations/last_known_running")) {
            // loadFromString resets the core before parsing, so a failure here leaves the core
            // empty.
            if (this.loadFromString(platform.loadString("Configurations/last_known_running")!!)) {
                pauseRunLoop = false
                if (runLoopStopped) startCoreLoop()
                errorLog("ConfigurationCore: Reverted to previous configuration")
                // runOnIdle delays the callback until the loop has worked through the load's
                // queued work and found nothing pending.
                configurationCore.runOnIdle { doneLoading(true) }
            } else {
                errorLog("Faild in revertToLastValidConfiguration on parsing")
                doneLoading(false)
            }
        } else {
            errorLog("Failed in revertToLastValidConfiguration no valid configuration available")
            doneLoading(false)
        }

    }

    /**
     * True until startCoreLoop and again after a stop command has run; the load paths check it to
     * restart the loop.
     */
    private var runLoopStopped = true
    /**
     * Thread id of the loop worker, rewritten each pass; runOnNextCleanLoop and valueAtPath
     * compare the caller's thread against it.
     */
    var executingWorker: String = ""
    /**
     * Active platform names set by setConfigurationFilter; keys with a platform suffix that is not
     * listed here are dropped while nodes are built.
     */
    private var filterItems: List<String> = emptyList()
    // The suffixes that name a platform; any other suffix is a property option such as :source.
    private val platformFilterItems = listOf("android", "ios", "phone", "tablet")

    /**
     * Fetches the JSON from url with a timeout of 5 and loads it. The loop is paused before the
     * request, so it does not work on the old tree while the new one arrives. After success the
     * loop resumes and doneLoading(true) follows on an idle pass. A failed request, or content
     * that does not parse, falls back to revertToLastValidConfiguration with the same callback.
     */
    fun loadConfiguration(url: String, doneLoading: (Boolean) -> Unit) {

        val options = HttpCore.HttpParameters(
            mapOf(
                "cache-policy" to "default",
                "priority" to "high",
                "timeout" to 5
            )
        )

        // Only logged; the new load goes ahead anyway.
        if (platform.fileExists(this.running)) {
            val content = platform.loadString(this.running)
            errorLog("Detected failed prior attempt to run: ${content}")
        }

        pauseRunLoop = true

        // Statuses other than DONE and FAILED are ignored by this callback.
        httpCore.loadContentURL(url, options) { status, request ->
            if (status == HttpCore.Request.Status.DONE) {
                if (this.loadFromString(request.content!!)) {
                    log("ConfigurationCore: Finished loading: ${url}")
                    pauseRunLoop = false
                    if (runLoopStopped) startCoreLoop()
                    configurationCore.runOnIdle { doneLoading(true) }
                } else {
                    errorLog("ConfigurationCore: loadConfiguration() failed to loadFromString after successful request")
                    this.revertToLastValidConfiguration(doneLoading)
                }
            }
            if (status == HttpCore.Request.Status.FAILED) {
                this.revertToLastValidConfiguration(doneLoading)
            }
        }
    }

    /**
     * Replaces the whole configuration from JSON text and returns false only when the text does
     * not parse. Templates are collected before the static copy and the in-memory tree are built,
     * because both resolve them. Queue heads are recreated after the reset so later runOnLoop
     * calls land in a list the loop will drain. Persistent state is merged only once the nodes
     * exist. The dirty flags make the next pass import data sources and report to subscribers.
     */
    fun loadFromString(content: String): Boolean {
        // The reset happens before parsing, so even a parse failure leaves the core empty.
        resetConfigurationCore()

        dataVerseCore.removeAllSourcesAndTargets()
        val configuration = platform.parseJSON(content)
        if (configuration != null) {
            // A missing name is logged and "unknown" is used, which also decides which persistent
            // state gets merged.
            val configuration_name = configuration["name"] as String? ?: "unknown"
            if (configuration_name == "unknown") {
                errorLog("ConfigurationCore: configuration is missing name")
            }
            // A missing version is written as 10000, so a configuration named Main without a
            // version leaves the marker Main-10000.
            val configuration_version = configuration["version"] as Long? ?: 10000L
            activeConfigurationName = configuration_name
            platform.saveString(this.running, "$configuration_name-$configuration_version")

            populateTemplateNodeMap(configuration)
            staticConfiguration = copyMapAndResolveTemplates(configuration)
            this.configuration = createInMemoryConfiguration(configuration)

            createNewRunLoopHead()
            createNewIdleRunLoopHead()
            createNewExecuteOnCleanHead()

            // Runs updateConfigurationAtIdUnsafe directly on the calling thread, so saved values
            // are in the tree before the loop first reads it.
            mergePersistentState()

            resolveDeferredLookup()
            resolvePartlyResolved()
            dataSourceDirty = true
            dataVerseDirty = true
            configurationDirty = true
            return true
        } else {

            return false
        }

    }


    /**
     * Marks the loaded configuration as good: it drops the running marker and stores the static
     * copy, without '_' keys, as the fallback that revertToLastValidConfiguration loads.
     */
    fun acknowledgeConfigurationIsRunning() {
        log("AcknowledgeConfigurationIsRunning: $activeConfigurationName")
        platform.delete(this.running)
        platform.saveString("Configurations/last_known_running", toJSON(staticConfiguration))
    }

    /**
     * Entries are appended even when an identical one is already queued.
     */
    fun addDeferredLookup(targetNode: String, targetProperty: String, sourceNode: String, sourceProperty: String) {
        deferredLookup.add(DeferredLookup(targetNode, targetProperty, sourceNode, sourceProperty))
    }

    /**
     * Copies each available source value into its target through copyAsValue, which leaves out Id
     * and '_' keys so the target does not take on the source node's identity. An entry is removed
     * only when both nodes exist and the value is non-null. The rest are kept, logged and tried
     * again by the next call.
     */
    fun resolveDeferredLookup() {
        if (deferredLookup.isNotEmpty()) {
            val found = mutableListOf<DeferredLookup>()
            deferredLookup.forEach {
                val (targetNode, targetProperty, sourceNode, sourceProperty) = it
                mutableNodeMap[sourceNode]?.let { source ->
                    configurationCore.valueAtPath(sourceProperty, source)?.let { value ->
                        mutableNodeMap[targetNode]?.let { target ->
                            target[targetProperty] = copyAsValue(value)
                            found.add(it)
                        }
                    }
                }
            }
            this.deferredLookup.removeAll(found)
            if (this.deferredLookup.isNotEmpty()) {
                errorLog("ConfigurationCore unable to resolve all deferred: $deferredLookup")
            }
        }
    }

    /**
     * Guards all queue heads and the poll map; the loop swaps heads under it, so producers on
     * other threads do not add to a list that is being run.
     */
    private var commandLock = Mutex(locked = false)

    /**
     * Batches of commands in arrival order; after a head swap the current head is the last batch,
     * and the loop runs the first one.
     */
    private var commandQueue = mutableListOf<MutableList<() -> Unit>>()
    private var commandQueueHead = mutableListOf<() -> Unit>()

    /**
     * Same double buffering as commandQueue, drained only on idle passes.
     */
    private var idleCommandQueue = mutableListOf<MutableList<() -> Unit>>()
    private var idleCommandQueueHead = mutableListOf<() -> Unit>()
    /**
     * Batches of clean-loop callbacks keyed by caller id, each paired with the generation at which
     * it was queued; a repeated caller id in one batch replaces the earlier callback.
     */
    private var executeOnCleanQueue = mutableListOf<MutableMap<String, Pair< Int, () -> Unit>>>()
    private var executeOnCleanQueueHead = mutableMapOf<String, Pair< Int, () -> Unit>>()
    /**
     * Incremented on each runOnNextCleanLoop call; a batch is sorted by it, so a callback that
     * replaced an earlier one under the same caller id runs at its own call position.
     */
    private var executeGeneration = 0


    /**
     * Starts the loop on Dispatchers.Default. Each pass honours a pending stop, waits out a pause,
     * feeds DataVerse and hashes changed nodes when dirty. It then runs the previous batch of
     * commands and re-attaches parked subscribers. If the tree is still clean it runs the previous
     * batch of clean-loop callbacks. Only when nothing is pending does it run idle work, resolvers
     * and pollers and sleep. The load paths call it only when runLoopStopped is true.
     */
    fun startCoreLoop() {
        runLoopStopped = false
        runLoopScope = CoroutineScope(Dispatchers.Default)
        runLoopScope?.launch {
            while (true) {
                // The stop only happens with both heads empty, so work queued before stopCoreLoop
                // still runs; the idle queue and the pollers are not waited for.
                if (stopCommand != null && commandQueueHead.size <= 0 && executeOnCleanQueueHead.size <= 0) {
                    stopCommand?.invoke()
                    stopCommand = null
                    runLoopStopped = true
                    return@launch
                }
                if (stopCommand != null) {
                    Core.log("Stop command pending: empty queues: ${commandQueueHead.size} ${executeOnCleanQueueHead.size}")
                }

                // A pending stop ends the pause wait so the stop can be honoured on the next pass.
                while (pauseRunLoop && stopCommand == null) {
                    delay(200)
                }

                // Recorded before any command runs, so code called from commands sees itself as
                // running on the worker.
                executingWorker =
                    Core.platform.currentThreadIdentifier()
                // Repeats until a round leaves both flags clear; each flag is cleared before its
                // call, so that call may set it again.
                while (dataVerseDirty || dataSourceDirty) {
                    if (dataVerseDirty) {
                        dataVerseDirty = false
                        // Sources are read from the Configuration.DataVerse path of the in-memory
                        // tree; a missing path imports nothing.
                        val dataVerseSources =
                            lookupNode("Configuration.DataVerse") as List<Map<String, Any>>?
                        dataVerseSources?.let {
                            Core.dataVerseCore.importSources(it)
                        }
                    }
                    if (dataSourceDirty) {
                        dataSourceDirty = false
                        Core.dataVerseCore.deliver()
                    }
                }

                // Only nodes that both changed and have change subscribers are hashed. Changed
                // nodes without subscribers are forgotten, and nodes whose clean() refused because
                // they are paused stay for the next dirty pass.
                if (configurationDirty) {
                    val pendingPublication = mutableListOf<String>()
                    nodesWithChanges.intersect(nodesWithSubscribers).forEach {
                        val node = subscribableNodes[it]
                        if (node != null) {
                            if (!node.clean()) {
                                pendingPublication.add(it)
                            }
                        }
                    }
                    nodesWithChanges.clear()
                    nodesWithChanges.addAll(pendingPublication)
                    // Cleared before the commands run, so a command that changes the tree marks it
                    // dirty again and keeps the clean-loop callbacks further down from running in
                    // this pass.
                    configurationDirty = false
                }

                var listToExecute: List<() -> Unit> = listOf()
                // A fresh head is created and the previous one is taken, so commands queued from
                // now on, including those queued by the commands about to run, wait for the next
                // pass. For example, a command queued while pass 4 runs its batch lands in the
                // head made by pass 4 and runs in pass 5.
                commandLock.withLock {
                    createNewRunLoopHead()
                    if (commandQueue.size > 1) {
                        listToExecute = commandQueue.removeFirst()
                    }
                }
                listToExecute.forEach {
                    it.invoke()
                }

                // Runs after the commands, so nodes rebuilt by them under a known Id get their
                // parked subscribers back in the same pass.
                if (needsSubscriberPurge()) {
                    purgeStoredSubscribers()
                }

                // Skipped while dirty; the callbacks wait in their head until a pass ends its
                // commands with a clean tree.
                if (!configurationDirty) {
                    if (dataVerseTargetsDirty) {
                        Core.dataVerseCore.removeDanglingSources()
                    }

                    var localExecuteOnCleanList = mutableListOf<Pair<Int, () -> Unit>>()
                    commandLock.withLock {
                        // Same head swap as for the command queue, and the batch is then sorted by
                        // generation: callbacks queued at generations 7, 3 and 5 run as 3, 5, 7.
                        createNewExecuteOnCleanHead()
                        if (executeOnCleanQueue.size > 1) {
                            localExecuteOnCleanList =
                                executeOnCleanQueue.removeFirst().toList()
                                    .map { it.second }
                                    .sortedWith(compareBy { it.first })
                                    .toMutableList()
                        }
                    }

                    // Stops as soon as a callback dirties the tree, so the remaining callbacks run
                    // only on a later clean pass after the change has been hashed.
                    while (localExecuteOnCleanList.isNotEmpty() && !configurationDirty) {
                        localExecuteOnCleanList.removeFirst().second.invoke()
                    }

                    // Requeue whatever was left once the configuration turned dirty again
                    if (localExecuteOnCleanList.isNotEmpty()) {
                        commandLock.withLock {
                            localExecuteOnCleanList.forEach {
                                val delayInSeconds = it.first
                                val lambda = it.second
                                // Leftovers get random keys, so a later runOnceOnNextCleanLoop
                                // with the same caller id no longer replaces them; they keep their
                                // generation for ordering.
                                val key = "delayed${Random.nextUInt()}"
                                executeOnCleanQueueHead.put(
                                    key,
                                    Pair(delayInSeconds, lambda)
                                )
                            }
                        }
                    }
                }

                // A busy pass does not sleep at all. runLoopDelay is reset to 10 so the first idle
                // sleep after it is short, and idle work, resolvers and pollers are skipped for
                // this pass.
                if (dataVerseDirty || configurationDirty || commandQueueHead.size > 0 || executeOnCleanQueueHead.size > 0) {
                    runLoopDelay = 10
                } else {
                    var listToExecuteWhenIdle: List<() -> Unit> = listOf()
                    commandLock.withLock {
                        createNewIdleRunLoopHead()
                        if (idleCommandQueue.size > 1) {
                            listToExecuteWhenIdle = idleCommandQueue.removeFirst()
                        }
                    }

                    listToExecuteWhenIdle.forEach {
                        it.invoke()
                    }

                    // Each resolver runs only while no idle command has dirtied the tree; pending
                    // data sources advance by one entry per idle pass.
                    if (!configurationDirty) {
                        resolvePendingDataSources()
                    }

                    if (!configurationDirty) {
                        resolveDeferredLookup()
                        resolvePartlyResolved()
                    }

                    if (!configurationDirty) {
                        // Pollers are credited with summed sleep time, not wall time, and busy
                        // passes add nothing. With the delay at its 200 ms cap, the total passes
                        // 2000 on the 11th idle pass (2200), so each poller is credited 2200 and
                        // 200 is carried over.
                        runLoopDelay = min(runLoopDelay + 5, 200L)
                        delaySinceLastUpdate += runLoopDelay

                        if (delaySinceLastUpdate > 2000) {
                            commandLock.withLock {
                                pollCommandQueue.forEach {
                                    val poller = it.value
                                    poller.accumulatedDelay += delaySinceLastUpdate
                                    // A poller added with interval 60 and delay 10 starts at 50000
                                    // ms and fires once its credit passes 60000, after about 10 s
                                    // of idle sleep; it then starts again from 0.
                                    if (poller.accumulatedDelay > poller.interval) {
                                        poller.accumulatedDelay = 0

                                        // Each firing gets its own coroutine, so a slow poller
                                        // holds neither the lock nor the loop, and nothing waits
                                        // for it to finish.
                                        CoroutineScope(Dispatchers.Default).launch {
                                            poller.command()
                                        }
                                    }
                                }
                            }
                            delaySinceLastUpdate -= 2000
                        }

                        delay(runLoopDelay)
                    }
                }
            }
        }
    }

    /**
     * Appends a new empty list and makes it the head; the loop always drains the first list in
     * commandQueue, never the head.
     */
    private fun createNewRunLoopHead() {
        val newHead = mutableListOf<() -> Unit>()
        commandQueue.add(newHead)
        commandQueueHead = newHead
    }

    /**
     * Same double buffering for the idle queue.
     */
    private fun createNewIdleRunLoopHead() {
        val newHead = mutableListOf<() -> Unit>()
        idleCommandQueue.add(newHead)
        idleCommandQueueHead = newHead
    }

    /**
     * Same double buffering for the clean-loop callbacks.
     */
    private fun createNewExecuteOnCleanHead() {
        val newHead = mutableMapOf<String, Pair<Int, () -> Unit>>()
        executeOnCleanQueue.add(newHead)
        executeOnCleanQueueHead = newHead
    }


    /**
     * Runs [action] on the configuration thread once the current execution is done
     */
    fun runOnLoop(action: () -> Unit) {
        // Using a CoroutineScope to order the send even if we are running on a different thread
        //  than the main thread.
        CoroutineScope(Dispatchers.Unconfined).launch {
            // The action is appended to the current head, so it runs after the next head swap,
            // never during the pass already running.
            commandLock.withLock {
                commandQueueHead.add(action)
            }
        }
    }


    /**
     * Runs [execute] on the next loop where the configuration is clean.
     */
    fun runOnNextCleanLoop(execute: () -> Unit) {
        // A fresh random caller id means this callback never replaces another queued one.
        runOnNextCleanLoop(null, execute)
    }

    /**
     * Runs [execute] on the next clean loop, replacing any pending function queued with the
     * same [callerId].
     */
    fun runOnceOnNextCleanLoop(callerId: String, execute: () -> Unit) {
        runOnNextCleanLoop(callerId, execute)
    }

    /**
     * Runs [execute] on the next clean loop. Without a [callerId] a random one is used.
     * When called on the executing worker with a clean configuration, [execute] runs at once.
     */
    fun runOnNextCleanLoop(callerId: String?, execute: () -> Unit) {
        // A random id keeps callbacks without a caller id from colliding in the head map.
        val caller = callerId ?: Random.nextUInt().toString()
        executeGeneration++
        if (Core.platform.currentThreadIdentifier() == executingWorker) {
            if (!configurationDirty) {
                execute()
            } else {
                // The generation is copied to a local, so the coroutine stores the number of this
                // call even if other calls bump the counter first.
                val generation = executeGeneration
                CoroutineScope(Dispatchers.Unconfined).launch {
                    commandLock.withLock {
                        executeOnCleanQueueHead[caller] = Pair(generation, execute)
                    }
                }
            }
        } else {
            val generation = executeGeneration
            CoroutineScope(Dispatchers.Unconfined).launch {
                commandLock.withLock {
                    executeOnCleanQueueHead[caller] = Pair(generation, execute)
                }
            }
        }
    }


    /**
     * Runs [action] on the configuration thread once all current commands and schedules are done
     */
    fun runOnIdle(action: () -> Unit) {
        // Using a CoroutineScope to order the send even if we are running on a different thread
        //  than the main thread.
        CoroutineScope(Dispatchers.Unconfined).launch {
            // Idle actions run only on a pass with nothing dirty and both other heads empty, so
            // they come after all queued updates have settled.
            commandLock.withLock {
                idleCommandQueueHead.add(action)
            }
        }
    }


    /**
     * Adds a function [command] with the name [name] to be polled with the given [interval]
     * and [delay], both in seconds.
     * A poller added with an existing name replaces the previous one.
     * A [delay] larger than [interval] is clamped so the first wait is never negative.
     */
    fun addPoller(
        name: String,
        interval: Long,
        delay: Long,
        command: () -> Unit
    ) {
        // Does nothing before startCoreLoop, because runLoopScope is still null.
        runLoopScope?.launch {
            addPollerSuspending(name, interval, delay, command)
        }
    }

    /**
     * Add a poller from a suspending function.
     * @see [addPoller]
     */
    suspend fun addPollerSuspending(
        name: String,
        interval: Long,
        delay: Long,
        command: () -> Unit
    ) {
        commandLock.withLock {
            // Times are stored in ms, and the starting credit is interval minus delay, so the
            // first run comes after about delay seconds of idle sleep. For example, interval 30
            // and delay 5 give a credit of 25000 ms against 30000, while a delay of 40 clamps the
            // credit to 0 and the poller waits the full interval.
            pollCommandQueue.put(
                name,
                Poller(
                    name,
                    interval * 1000L,
                    max(0L, interval - delay) * 1000L,
                    command
                )
            )
        }
    }

    /**
     * Removes the polling function with the [name].
     */
    fun removePoller(name: String) {
        // Also does nothing before the loop exists; the returned Deferred is not kept.
        runLoopScope?.async {
            removePollerSuspending(name)
        }
    }

    /**
     * Removes the poller with [name] from a suspending context.
     */
    suspend fun removePollerSuspending(name: String) {
        commandLock.withLock {
            pollCommandQueue.remove(name)
        }
    }


    /**
     * The action runs on the loop worker once both heads are empty; the loop then exits and
     * runLoopStopped turns true. Nothing happens if the loop was never started.
     */
    fun stopCoreLoop(action: () -> Unit) {
        runLoopScope?.launch {
            commandLock.withLock {
                stopCommand = action
            }
        }
    }

    /**
     * Appends source to the DataVerse list of the node with Id Root and marks DataVerse dirty, so
     * the next pass re-imports it. A source without a name, or whose name is already listed, is
     * logged and ignored. It runs directly on the calling thread and needs the Root node and its
     * DataVerse list to exist.
     */
    fun addDataSourceToConfiguration(source: Map<String, Any?>) {
        val rootConfig = mutableConfigurationWithId("Root")!!
        val dataVerse = rootConfig["DataVerse"] as MutableList<Map<String, Any?>>
        val sourceId = source["name"] as? String
        if (sourceId == null) {
            Core.errorLog("ConfigurationCore addDataSourceToConfiguration called with missing name in source: $source")
            return
        }
        val existingSource = dataVerse.firstOrNull { it["name"] == sourceId }
        if (existingSource != null) {
            Core.errorLog("ConfigurationCore addDataSourceToConfiguration called with existing source $sourceId")
            return
        }
        dataVerse.add(source)
        dataVerseDirty = true
    }

    /**
     * Drops every entry with this name from Configuration.DataVerse and removes the source from
     * dataVerseCore at once, without setting any dirty flag.
     */
    fun removeDataSourceFromConfiguration(name: String) {
        (lookupNode("Configuration.DataVerse") as MutableList<Map<String, Any>>?)?.removeAll { it["name"] == name }
        Core.dataVerseCore.removeSource(name)
    }

    /**
     * Only queues the request; the embeds helper handles it on a later idle pass.
     */
    fun addDataSourceIfResolvable(nodeId: String, property: String, parameters: Map<String, Any?>) {
        pendingDataSources.add(PendingDataSource(nodeId, property, parameters))
    }

    /**
     * Handles the oldest entry per call: the node is looked up and, if present, the source is
     * added through the embeds helper, while a missing node drops the entry. The log fires on the
     * first call with work and then on every 100th consecutive one: calls 1, 101, 201.
     */
    fun resolvePendingDataSources() {
        if (pendingDataSources.isNotEmpty()) {
            if (unresolvedCount % 100 == 0) Core.errorLog("ResolvePendingDataSources does not become empty")
            val source = pendingDataSources.removeAt(0)
            val config = Core.configurationCore.mutableConfigurationWithId(source.nodeId)
            if (config != null) embedsHelper.addSourceFromMap(source.property, source.parameters, config)
            unresolvedCount += 1
        } else {
            unresolvedCount = 0
        }
    }

    /**
     * Empties the tree, the registries, the change sets, every queue and the pollers, and drops
     * any stop command. The heads are cleared in place but left out of their queues, so
     * loadFromString must create new heads before work is queued again. Dirty flags, filterItems
     * and parked subscribers are left as they are.
     */
    fun resetConfigurationCore() {
        configuration.clear()

        subscribableNodes.clear()

        nodesWithSubscribers.clear()
        nodesWithChanges.clear()

        mutableNodeMap.clear()

        templateNodeMap.clear()

        pauseList.clear()

        executeOnCleanQueue.clear()
        executeOnCleanQueueHead.clear()

        commandQueue.clear()
        commandQueueHead.clear()

        idleCommandQueue.clear()
        idleCommandQueueHead.clear()
        pollCommandQueue.clear()

        delaySinceLastUpdate = 0

        stopCommand = null

        pendingDataSources.clear()

        deferredLookup.clear()

        partlyResolved.clear()
    }

    /**
     * Ancestor Ids of a subscribable node, nearest first, or null when the node is unknown or lies
     * outside the Configuration subtree.
     */
    fun getAncestors(id: String): List<String>? {
        val node = subscribableNodes[id]
        @Suppress("UNCHECKED_CAST")
        return node?.configuration?.get("_ancestors") as List<String>?
    }

    /**
     * Merges property along the node and its ancestors, nearest first, into one map in which the
     * first value found for a sub-key wins. Two kinds of entry feed it: keys written property|sub,
     * and a property whose value is a map, leaving out that map's Id. If node A has Style|color =
     * red and its parent B has Style = {color: blue, size: 3}, the result is {color: red, size:
     * 3}. Null for an unknown node, for a node without _ancestors, or when nothing is found.
     */
    fun getInheritedProperty(nodeId: String, property: String): Any? {
        val node = mutableNodeMap[nodeId]
        if (node != null) {
            val ancestors: List<String>? = node["_ancestors"] as List<String>?
            if (ancestors == null) {
                return null
            }
            val allAncestors= (listOf(nodeId) + ancestors)
            val aMap = mutableMapOf<String, Any>()
            allAncestors.forEach {
                val anc = mutableNodeMap[it]
                if (anc != null) {
                    getOptionProperties(anc).forEach {
                        // Keys without a '|' yield no prefix here and so never match.
                        if (it.substringBefore('|', missingDelimiterValue = "") == property) {
                            val pro = it.substringAfter('|')
                            val val1 = getOptionProperty(it, anc)
                            if (val1 != null && !aMap.containsKey(pro)) {
                                aMap[pro] = val1
                            }
                        }
                    }
                    getOptionProperty(property, anc)?.also { value ->
                        if (value is Map<*, *>) {
                            val valueMap = value as Map<String, Any>
                            getOptionProperties(valueMap).filterNot { it == "Id" }.forEach {
                                if (!aMap.containsKey(it)) {
                                    aMap[it] = getOptionProperty(it, valueMap)!!
                                }
                            }
                        }
                    }
                }
            }
            return if (aMap.isEmpty()) null else aMap
        } else {
            Core.log("** getInheritedProperty: unable to lookup $nodeId ")
        }

        return null
    }

    /**
     * Resolves property on a node with inheritance as fallback. An exact key wins even when its
     * value is null. A stored key for the property with the inherited option gives the merged map
     * from getInheritedProperty. A tag|prop path gives prop from the merged map of tag, so
     * "Style|color" with nothing local reads color from the inherited Style map. Nodes without an
     * Id get null.
     */
    fun getOptionPropertyMerging(property: String, configuration: Map<String, Any?>): Any? {
        if (configuration.containsKey(property)) {
            return configuration[property]
        } else {
            val nodeId = (configuration["Id"] as? String) ?: return null
            return if (getOptionsForPropertyOptionInConfiguration(property, configuration).contains("inherited")) {
                getInheritedProperty(nodeId, getPropertyForOptionProperty(property))
            } else {
                if (property.contains('|')) {
                    val (tag, prop) = property.split('|', limit = 2)
                    val inhProp = getInheritedProperty(nodeId, tag)
                    if (inhProp is Map<*, *>) {
                        (inhProp as Map<String, Any?>)[prop]
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        }
    }

    /**
     * Collects the listed properties of the fromNode group along the node and its ancestors,
     * nearest first. Keys written fromNode|prop and entries of a fromNode map both count, and the
     * first non-null value per property wins. Null when the node has no Id or _ancestors, or when
     * nothing is found.
     */
    fun getAllOptionPropertiesMerging(
            fromNode: String,
            properties: List<String>,
            configuration: Map<String, Any?>,
    ): Map<String, Any?>? {
        val nodeId = configuration["Id"] as String? ?: return null
        val ancestors = configuration["_ancestors"] as? List<String> ?: return null
        val allAncestors= (listOf(nodeId) + ancestors)
        val aMap = mutableMapOf<String, Any>()
        allAncestors.forEach {
            val anc = mutableNodeMap[it]
            if (anc != null) {
                properties.forEach {
                    val val1 = getOptionProperty("$fromNode|$it", anc)
                    if (val1 != null && aMap[it] == null) {
                        aMap[it] = val1
                    }
                }
                getOptionProperty(fromNode, anc)?.also {
                    val map = it as? Map<String, Any>
                    if (map !=  null) {
                        properties.forEach {
                            val val1 = getOptionProperty(it, map)
                            if (val1 != null && aMap[it] == null) {
                                aMap[it] = val1
                            }
                        }
                    }
                }
            }
        }
       return if (aMap.isEmpty()) null else aMap
    }

    // Keys may carry options after a colon, e.g. "property:option1,option2".
    internal fun getOptionProperty(property: String, configuration: Map<String, Any?>): Any? {
        // An exact key is preferred; otherwise the first key whose part before ':' equals property
        // is used, so Items finds Items:data. When several keys share the name, the map's key
        // order decides.
        if (configuration.containsKey(property)) {
            return configuration[property]
        } else {
            for (picorajkey in configuration.keys.toList()) {
                if (picorajkey.substringBefore(':') == property) {
                    return configuration[picorajkey]
                }
            }

            return null
        }
    }

    /**
     * Underscore keys are left out, so internal entries such as _hash and _ancestors never enter
     * hashing, merging or property iteration; options are cut, so Items:data,first gives Items.
     */
    fun getOptionProperties(configuration: Map<String, Any?>): List<String> {
        return configuration.keys.filterNot { it[0] == '_' }.map { getPropertyForOptionProperty(it) }
    }

    /**
     * Returns the key actually stored for property, or property itself when there is none, so
     * setting a new property creates a plain key.
     */
    fun getKeyForOptionProperty(property: String, configuration: Map<String, Any?>) : String {
        if (configuration.containsKey(property)) {
            return property
        } else {
            configuration.keys.forEach {
                if (it.substringBefore(':') == property) {
                    return it
                }
            }
        }

        return property
    }

    /**
     * Items:data,first gives Items; a key without ':' comes back whole.
     */
    fun getPropertyForOptionProperty(optionProperty: String): String {
        return optionProperty.substringBefore(':')
    }

    /**
     * Overwrites the existing key with its options kept: setting Items where Items:data exists
     * writes to Items:data.
     */
    fun setOptionProperty(property: String, value: Any, configuration: MutableMap<String, Any?>) {
        configuration[getKeyForOptionProperty(property, configuration)] = value
    }

    /**
     * True for an exact key or for any key whose part before ':' matches, whatever its value, null
     * included.
     */
    fun containsOptionProperty(property: String, configuration: Map<String, Any?>): Boolean {
        if (configuration.containsKey(property)) {
            return true
        } else {
            if (configuration.keys.any {
                it.substringBefore(':') == property
                    }
            ) {
                return true
            }
        }

        return false
    }

    /**
     * Options of the key actually stored for property; empty when that key has none or the
     * property is absent.
     */
    fun getOptionsForPropertyOptionInConfiguration(property: String, configuration: Map<String, Any?>): List<String> {
        return getOptionsForPropertyOption(getKeyForOptionProperty(property, configuration))
    }

    /**
     * Splits everything after the first ':' on commas: Items:data,limit(3) gives [data, limit(3)],
     * and a key without ':' gives an empty list.
     */
    fun getOptionsForPropertyOption(optionProperty: String): List<String> {
        val options = optionProperty.substringAfter(':')
        if (optionProperty != options) {
            return options.split(',')
        }
        return emptyList()
    }

    /**
     * Removes whichever key carries the property, options and all.
     */
    fun removeOptionProperty(property: String, configuration: MutableMap<String, Any?>) {
        configuration.remove(getKeyForOptionProperty(property, configuration))
    }

    /**
     * Inverse of the helpers above: Items with [data, first] gives Items:data,first, and with no
     * options just Items.
     */
    fun keyForPropertyAndOptions(property: String, options: List<String>): String {
        return if (options.isNotEmpty()) "$property:" + options.joinToString(",") else property
    }


    /**
     * The root itself is subscribable and has no ancestors, so only the subtree under its
     * Configuration key gets _ancestors lists.
     */
    fun createInMemoryConfiguration(fullConfiguration: Map<String, Any?>): ConfigurationNode {
        return createInMemoryMap(fullConfiguration, subscribable = true, ancestors = null)
    }


    /**
     * Converts each item. A string of the form {template:name} is swapped for the stored template,
     * maps and lists are rebuilt recursively with the owner's ancestors, and null items, including
     * templates that do not resolve, are dropped. For example, [{template:Card}, null, 3] becomes
     * [Card node, 3] when Card resolves.
     */
    fun createInMemoryList(list: List<Any?>, subscribable: Boolean, ancestors: List<String>?): List<Any> {
        val newList = mutableListOf<Any>()
        for (item in list) {
            var value = item
            // "{template:name}" entries are replaced by the stored template
            if (value is String && value.isNotBlank() && value[0] == '{' && value.contains(':')) {
                val parts = value.substring(1, value.length - 1).split(':', limit = 2)
                if (parts.size > 1 && parts[0] == "template") {
                    value = embedsHelper.resolveTemplate(parts[1]) ?: run {
                        Core.errorLog("ConfigurationCore unable to resolveStatic: ${parts[1]} in list")
                        null
                    }
                }
            }
            if (value is Map<*, *>) {
                newList.add(createInMemoryMap(value as Map<String, Any?>, subscribable, ancestors))
            } else if (value is List<*>) {
                newList.add(createInMemoryList(value, subscribable, ancestors))
            } else if (value != null) {
                newList.add(value)
            }
        }
        return newList
    }

    /**
     * Turns one parsed map into a node map. A subscribable map first gets Id and _ancestors and is
     * registered before its children, so embeds and inherited values can find it; the embeds
     * helper consumes its keys and source keys are set aside. The remaining keys are then
     * converted in sorted order, with DataVerse first and Multiverse last. Keys for inactive
     * platforms are dropped, platform variants are folded into one key and the source keys are
     * parsed. Finally the SubscribableNode is registered and marked changed. Non-subscribable maps
     * skip the registration steps but get the same value conversion.
     */
    fun createInMemoryMap(
        map: Map<String, Any?>,
        subscribable: Boolean = true,
        ancestors: List<String>?,
    ): ConfigurationNode {
        val type = map["ModuleType"] as String? ?: map["ContainerType"] as String? ?: "Node"
        // A map without an Id gets its type plus a random six-digit number, such as Node482913, so
        // such Ids differ on every load.
        val id = map["Id"] as String? ?: type + Random.nextInt(100000, 999999)
        val newMap: ConfigurationNode = mutableMapOf()
        // Keys are sorted so children are built in the same order on every load.
        val keys = map.keys.sorted().toMutableList()
        var sourceProperties = emptyList<String>()
        if (subscribable) {
            newMap["Id"] = id
            keys.remove("Id")
            // A null ancestors list means the map lies outside the Configuration subtree, and it
            // gets no _ancestors key.
            if (ancestors != null) {
                newMap["_ancestors"] = ancestors
                keys.remove("_ancestors")
            }
            mutableNodeMap[id] = newMap
            // parseEmbeds writes into newMap and returns the keys it handled; those are not
            // converted again below.
            keys.removeAll(embedsHelper.parseEmbeds(map, newMap))
            // Source keys are gathered both from the original map and from what parseEmbeds
            // produced, and taken out of the loop; they are parsed last, once the node holds all
            // its other values.
            sourceProperties = keys.filter { getOptionsForPropertyOption(it).contains("source") } +
                newMap.keys.filter { getOptionsForPropertyOption(it).contains("source") }
            keys.removeAll { getOptionsForPropertyOption(it).contains("source") }
            // Runs after registration, so {tag|prop} values can be resolved through mutableNodeMap
            // using this node's Id.
            parseInheritedValues(map, newMap)
        }
        // DataVerse is converted before all other keys and Multiverse after them.
        if (keys.contains("DataVerse")) {
            keys.remove("DataVerse")
            keys.add(0, "DataVerse")
        }
        if (keys.contains("Multiverse")) {
            keys.remove("Multiverse")
            keys.add("Multiverse")
        }
        for (key in keys) {
            // A value already set by parseEmbeds or parseInheritedValues replaces the original
            // one.
            var value = newMap[key] ?: map[key]
            val options = getOptionsForPropertyOption(key)
            // Internal keys, DataVerse content, and data or source values never become
            // subscribable nodes.
            var subscribableChild = if (key[0] != '_' && key != "DataVerse") subscribable else false
            var isData = options.contains("data")
            if (isData) {
                subscribableChild = false
            }
            if (options.contains("source")) {
                subscribableChild = false
            }
            val isConfiguration = key == "Configuration"
            var isNewTemplate = false
            var include = true
            if (options.contains("template")) {
                // A template is only stored the first time it is seen
                if (templateNodeMap.containsKey(key.substringBefore(':'))) {
                    // loadFromString fills templateNodeMap before building, so the template keys
                    // of a loaded configuration land here and are left out of the node.
                    include = false
                } else {
                    isNewTemplate = true
                    subscribableChild = false
                    // A new template is stored raw: isData keeps its maps from being converted
                    // into nodes.
                    isData = true
                }
            }
            if (include) {
                // Children get this node's Id in front of its ancestors, so a node P with [R]
                // gives its children [P, R]; the Configuration key starts the chain with an empty
                // list.
                val childAncestors: List<String>? = if (ancestors != null) {
                    ancestors.toMutableList().apply { add(0, id) }
                } else if (isConfiguration) {
                    mutableListOf()
                } else {
                    null
                }
                when (value) {
                    is Map<*, *> -> {
                        if (!isData) {
                            value = createInMemoryMap(value as Map<String, Any?>, subscribableChild, childAncestors)
                        }
                    }

                    is List<*> -> {
                        // List options may turn the list into a single element or the UNDEFINED
                        // marker; each resulting shape is handled by its type, and the marker
                        // stays a string.
                        value = applyListOptions(options, value)
                        if (value is List<*>) {
                            value = createInMemoryList(value, subscribableChild, childAncestors)
                        } else if (value is Map<*, *>) {
                            value = createInMemoryMap(value as Map<String, Any?>, subscribableChild, childAncestors)
                        }
                    }

                    is String -> {
                        // Placeholders for an empty map or list, turned into mutable containers so
                        // later updates can add to them.
                        if (value == "__MAP__") {
                            value = mutableMapOf<String, Any?>()
                        } else if (value == "__LIST__") {
                            value = mutableListOf<Any?>()
                        }
                    }

                    is Long, is Float, is Boolean -> {}

                    is Int -> value = value.toLong()

                    else -> Core.errorLog("ConfigurationCore node: $id - key $key was added with unexpected type: $value")
                }
                // Ints are widened to Long, other unexpected types are logged but still stored,
                // and null values are not stored.
                if (value != null) {
                    newMap[key] = value
                    if (isNewTemplate) {
                        // Stored under the bare property name, the same form that
                        // populateTemplateNodeMap and templateWithId use.
                        templateNodeMap[key.substringBefore(':')] = value
                    }
                }
            }
        }
        // Keys with platform suffixes are only kept when every such suffix is an active filter item
        val groupedKeys = mutableMapOf<String, MutableList<String>>()
        for (key in newMap.keys.toList()) {
            val parts = key.split(':')
            // The property keeps every part except platform names, so Items:data:tablet becomes
            // Items:data.
            val property = parts.filterIndexed { index, part -> index == 0 || part !in platformFilterItems }.joinToString(":")
            var isIncluded = true
            // With filterItems [android], Title:ios is removed, while Title:android is kept and
            // grouped under Title.
            if (parts.size > 1) {
                for (filter in parts.subList(1, parts.lastIndex + 1)) {
                    if (filter in platformFilterItems && !filterItems.contains(filter)) {
                        isIncluded = false
                    }
                }
            }
            if (isIncluded) {
                if (groupedKeys.containsKey(property)) {
                    groupedKeys[property]?.add(key)
                } else {
                    groupedKeys[property] = mutableListOf(key)
                }
            }
            if (!isIncluded) {
                newMap.remove(key)
            }
        }
        // The longest (most specific) variant of a property wins
        for ((property, variants) in groupedKeys) {
            var selectedKey = variants[0]
            if (variants.size > 1) {
                // If Title and Title:android are both kept, the longer Title:android supplies the
                // value, both keys are removed and the value is stored as plain Title.
                selectedKey = variants.maxBy { it.length }
            }
            val value = newMap[selectedKey]
            for (key in variants) {
                newMap.remove(key)
            }
            newMap[property] = value!!
        }
        // For the same key, the value from the new map overrides the one from the original map.
        if (sourceProperties.isNotEmpty()) {
            val sourceMap = mutableMapOf<String, Any?>()
            for (property in sourceProperties) {
                map[property]?.let { sourceMap[property] = it }
                newMap[property]?.let { sourceMap[property] = it }
            }
            parseSourceProperty(sourceMap, newMap)
        }
        // Registered last, so the node's hash and its subscribers only ever see the finished map;
        // marking it changed also marks its ancestors.
        if (subscribable) {
            subscribableNodes[id] = SubscribableNode(id, newMap)
            updateNodesWithChanges(id)
        }
        return newMap
    }

    /**
     * Applies list options in a fixed order, whatever order they were written in: limit(n), then
     * slice(a-b) or slice(a), then atleast(n), then (i), first or last. It returns the narrowed
     * list, a single element, or the UNDEFINED marker when a slice is out of range, the list is
     * shorter than atleast, or the picked element is missing. Options [limit(5), slice(1-3),
     * first] on ten items keep items 0–4, then 1–3, and return item 1.
     */
    fun applyListOptions(options: List<String>, list: List<Any?>): Any {
        var newList = list.toMutableList()
        for (option in options) {
            if (option.substringBefore('(') == "limit") {
                val limit = option.substringAfter('(').substringBefore(')').toIntOrNull()
                // A limit of zero, a negative limit, or one not smaller than the list leaves the
                // list unchanged.
                if (limit != null && limit < list.size && limit > 0) {
                    newList = newList.subList(0, minOf(limit, list.lastIndex))
                }
            }
        }
        for (option in options) {
            if (option.substringBefore('(') == "slice") {
                val range = option.substringAfter('(').substringBefore(')')
                val isSliced = if (range.contains('-')) {
                    val bounds = range.split('-', limit = 2).map { it.toInt() }
                    val start = bounds[0]
                    val end = bounds[1]
                    // slice(2-8) on five items clamps the end to 4 and keeps items 2–4, while
                    // slice(6-8) or slice(3-1) gives UNDEFINED.
                    if (start <= newList.lastIndex && start <= end) {
                        val coercedEnd = end.coerceIn(0, newList.lastIndex)
                        newList = newList.subList(start.coerceIn(0, coercedEnd), coercedEnd + 1)
                        true
                    } else {
                        false
                    }
                } else {
                    // A single number slices from that index to the end; a value that is not a
                    // number gives UNDEFINED.
                    val start = range.toIntOrNull()
                    if (start != null && start <= newList.lastIndex) {
                        newList = newList.subList(start, newList.lastIndex + 1)
                        true
                    } else {
                        false
                    }
                }
                if (!isSliced) {
                    return UNDEFINED
                }
            }
        }
        for (option in options) {
            if (option.substringBefore('(') == "atleast") {
                val minimum = option.substringAfter('(').substringBefore(')').toIntOrNull()
                // Counts the list as left by limit and slice.
                if (minimum != null && newList.size < minimum) {
                    return UNDEFINED
                }
            }
        }
        for (option in options) {
            // An option that starts with '(' picks one element by index, so (2) returns the third
            // item.
            if (option.substringBefore('(') == "") {
                val index = option.substringAfter('(').substringBefore(')').toIntOrNull()
                if (index != null) {
                    return newList.getOrNull(index) ?: UNDEFINED
                }
            }
        }
        // first and last apply only when no index option is present.
        if (options.contains("first")) {
            return newList.firstOrNull() ?: UNDEFINED
        }
        if (options.contains("last")) {
            return newList.lastOrNull() ?: UNDEFINED
        }
        return newList
    }

    /**
     * Turns a path that starts with '.' into an absolute one by finding the nearest ancestor that
     * holds its first property; other paths come back unchanged. The node itself is searched first
     * unless forKey names that same property, so a key cannot resolve to itself. For .Header.Title
     * on a node N with ancestors [Page, Root], the result is Page.Header.Title when N lacks Header
     * and Page has it; it is null when none has it. The node must have _ancestors.
     */
    fun resolveParentPathForKey(path: String, forKey: String, node: Map<String, Any?>): String? {
        if (path[0] == '.') {
            val dotCount = path.count { it == '.' }
            val property = if (dotCount > 1) {
                path.removePrefix(".").substringBefore('.')
            } else {
                path.removePrefix(".")
            }
            val id = node["Id"] as? String
            val ancestors: List<String> =
                if (id != null && Core.configurationCore.getPropertyForOptionProperty(forKey) != property) {
                    listOf(id) + (node["_ancestors"] as List<String>)
                } else {
                    node["_ancestors"] as List<String>
                }
            for (ancestorId in ancestors) {
                val ancestor = Core.configurationCore.mutableConfigurationWithId(ancestorId)
                if (ancestor != null && Core.configurationCore.containsOptionProperty(property, ancestor)) {
                    return ancestorId + path
                }
            }
            return null
        }
        return path
    }

    /**
     * Parses the source keys first and then registers the node's data targets with dataVerseCore.
     */
    fun parseSourceProperty(map: Map<String, Any?>, newMap: ConfigurationNode) {
        embedsHelper.parseSourceProperty(map, newMap)
        Core.dataVerseCore.importTargetsForNode(newMap)
    }

    fun parseInheritedValues(map: Map<String, Any?>, newMap: ConfigurationNode) {
        // "{...|...}" values are resolved against the new node
        val inheritedValues = mutableMapOf<String, Any?>()
        for (entry in map.entries) {
            val value = entry.value
            // Only strings that start with '{' and contain '|' qualify, such as {Style|color}. The
            // braces are cut and the rest is resolved with getOptionPropertyMerging, while values
            // that resolve to null keep their original text.
            if (value is String && value.isNotBlank() && value[0] == '{' && value.contains('|')) {
                inheritedValues[entry.key] = entry.value
            }
        }
        for ((key, value) in inheritedValues) {
            val text = value as String
            val property = text.substring(1, text.length - 1)
            getOptionPropertyMerging(property, newMap)?.let {
                newMap[key] = it
            }
        }
    }

    /**
     * Reads the node straight from mutableNodeMap, so it also finds a node that is still being
     * built, unlike configurationWithId, which reads the subscribable registry.
     */
    fun configurationWithID(id: String): Map<String, Any?>? {
        var configurationID = id
        try {
            return mutableNodeMap[configurationID] as Map<String, Any?>?
        } catch (error: NumberFormatException) {
            println("$TAG reading id error: $error")
            return null
        }
    }





    /**
     * Walks the maps reached by performActionOnNodes and records each property whose key has the
     * template option under its bare name; a later map with the same template name overwrites an
     * earlier one.
     */
    fun populateTemplateNodeMap(configuration: Map<String, Any?>) {
        performActionOnNodes(configuration) { node ->
            getOptionProperties(node).forEach { property ->
                getOptionsForPropertyOptionInConfiguration(
                    property,
                    node,
                ).let { options ->
                    if (options.contains("template")) {
                        getOptionProperty(property, node)?.let {
                            templateNodeMap[property] = it
                        }
                    }
                }
            }
        }
    }


    /**
     * Ignores id and returns the attributes that Analytics.finnishAndConvertToConfiguration builds
     * for nodeId.
     */
    fun createDefaultAnalyticsAttributes(id: String, nodeId: String): HashMap<String, String>? {
        return Analytics.finnishAndConvertToConfiguration(nodeId) as HashMap<String, String>
    }

    /**
     * Picks an Analytics configuration section for type and converts it, checking in this order. A
     * type containing '(' or TOPIC uses the location entry under dataVerse. Otherwise a global
     * multiverse entry whose name equals type supplies its Id, then the dataVerse entry's Id is
     * tried, then the application entry's Id. The first that yields attributes is returned,
     * otherwise an empty map.
     */
    fun createAnalyticsAttributes(type: String): HashMap<String, String> {
        // All offline data requires this specific handling = set data from analytics config
        var config: Map<String, Any>? = Analytics.config as Map<String, Any>
        if (type.contains('(')) {
            return ((config?.get("dataVerse") as Map<String, Any>?)?.get("location") as ConfigurationNode?)?.let {
                Analytics.getConfigurationForLocation(type, it)
            } as HashMap<String, String>
        }

        // All offline data requires this specific handling = set data from analytics config
        if (type.contains("TOPIC")) {
            return ((config?.get("dataVerse") as Map<String, Any>?)?.get("location") as ConfigurationNode?)?.let {
                Analytics.getConfigurationForLocation("Location", it)
            } as HashMap<String, String>
        }

        var data : HashMap<String, String>? = null
        (config?.get("global") as Map<String, Any>?)?.let {
            if (it.containsKey("multiverse")) {
                (it["multiverse"] as ArrayList<ConfigurationNode>).forEach {
                    // Only the first multiverse entry with a matching name is used.
                    if(data == null) {
                        (it["name"])?.let { name ->
                            if (name == type) {
                                (it["Id"] as String?)?.let {id ->
                                    println("$TAG analytics adding: $id")
                                    data = Analytics.finnishAndConvertToConfiguration(id) as HashMap<String, String>?
                                }

                            }
                        }
                    }
                }
                if(data != null) {
                    return data as HashMap<String, String>
                }
            }
        }

        (config?.get("dataVerse") as Map<String, Any>?)?.let {
            if(it.containsKey("location") && type.contains("Location") || it.containsKey("image") && type.contains("IMAGE")) {
                it["Id"]
            } else {
                it["Id"]
            }?.let { id ->
                println("$TAG analytics adding: $id")
                data = Analytics.finnishAndConvertToConfiguration(id as String) as HashMap<String, String>?
            }
            if(data != null) {
                return data as HashMap<String, String>
            }
        }

        (config?.get("application") as Map<String, Any>?)?.let {
            (it["Id"])?.let { id ->
                println("$TAG analytics adding: $id")
                data = Analytics.finnishAndConvertToConfiguration(id as String) as HashMap<String, String>?
            }

            if(data != null) {
                return data as HashMap<String, String>
            }
        }
        println("$TAG analytics could't find node of type $type")
        return hashMapOf<String, String>()
    }

    /**
     * Looks up the node named by data["id"] and, when data["source"] is true, collects templates
     * again from that node's subtree; null when the id key is missing.
     */
    internal fun configurationForNode(data: Map<String, Any?>): ConfigurationNode? {
        return data["id"]?.let {
            val id = it as String
            val node = mutableNodeMap[id]
            val source = data["source"] as? Boolean ?: false

            if (source) populateTemplateNodeMap(node!!)
            node
        }
    }

    fun configuration(id: String, fromMutable: Boolean): Any? {
        if (fromMutable) {
            return mutableConfigurationWithId(id)
        }
        return configurationWithID(id)
    }


    //region getters and setters


    fun isBackgroundImageEnabled(): Boolean {
        // True when the root's BackgroundImage entry is a map holding a lead key.
        return configuration.containsProperty("BackgroundImage", "lead")
    }

    fun isBurgerMenuOnTheLeft(): Boolean {
        // True when the root's Page entry is a map holding a burger-menu key.
        return configuration.containsProperty("Page", "burger-menu")
    }

    fun isSplitDataVerseOpenInNewPage(): Boolean {
        // True when either the DataVerse or the Multiverse entry of the root is a map holding a
        // tap key.
        return configuration.containsProperty("DataVerse", "tap") ||
            configuration.containsProperty("Multiverse", "tap")
    }

    //endregion

    fun templateWithId(nodeId: String): Any? {
        // Keyed by bare property name; null when no such template was recorded.
        return templateNodeMap.get(nodeId)
    }

    /**
     * Marks the node and every Id in its _ancestors as changed, so subscribers of an ancestor are
     * checked too; an ancestor's hash covers nested values up to five levels down.
     */
    internal fun updateNodesWithChanges(nodeId: String) {
        nodesWithChanges.add(nodeId)
        val ancestors = mutableConfigurationWithId(nodeId)?.get("_ancestors");
        if (ancestors is List<*>) {
            for (ancestor in ancestors) {
                if (ancestor is String) {
                    nodesWithChanges.add(ancestor)
                }
            }
        }
    }


    /**
     * Deep copy of a subscribable node without '_' keys or null values, which callers may change
     * without touching the tree. It logs a warning when called with changes pending, since the
     * copy may then lack them.
     */
    fun snapshotConfigurationAtId(id: String): Map<String, Any?>? {
        if (configurationDirty) Core.log("***** WARNING: ConfigurationCore.snapshotConfigurationAtId $id called while unclean")
        val nodeConfiguration = configurationWithId(id)
        return if (nodeConfiguration == null) {
            null
        } else {
            copyMap(nodeConfiguration)
        }
    }

    /**
     * Returns the first map in the static copy with this Id, searching depth first; the map
     * returned is part of staticConfiguration itself, not a copy.
     */
    fun staticConfigurationAtId(nodeId: String) = findIdInConfiguration(nodeId, staticConfiguration)

    /**
     * Deep copy of maps and lists that drops '_' keys and null map values; null list items are
     * kept.
     */
    internal fun copyMap(configuration: Map<String, Any?>): MutableMap<String, Any?> {
        var result: MutableMap<String, Any?> = mutableMapOf()
        for ((key, value) in configuration.entries) {
            if (key[0] != '_') {
                val mapItem = value as? Map<String, Any?>
                if (mapItem != null) {
                    result.put(key, copyMap(mapItem))
                } else {
                    val listItem = value as? List<Any?>
                    if (listItem != null) {
                        result.put(key, copyList(listItem))
                    } else if (value != null) {
                        // value can be a String, Double, Boolean
                        result.put(key, value)
                    }
                }
            }
        }
        return result
    }

    internal fun copyList(configuration: List<Any?>): MutableList<Any?> {
        var result: MutableList<Any?> = mutableListOf()
        for (item in configuration) {
            val mapItem = item as? Map<String, Any?>;
            if (mapItem != null) {
                result.add(copyMap(mapItem))
            } else {
                val listItem = item as? List<Any?>;
                if (listItem != null) {
                    result.add(copyList(listItem))
                } else {
                    result.add(item)
                }
            }
        }
        return result
    }

    /**
     * Like copyMap but keeps null values, which updateConfigurationAtId needs because a null value
     * there removes the property.
     */
    private fun copyMapWithNull(configuration: Map<String, Any?>): MutableMap<String, Any?> {
        var result: MutableMap<String, Any?> = mutableMapOf()
        for ((key, value) in configuration.entries) {
            if (key[0] != '_') {
                val mapItem = value as? Map<String, Any?>
                if (mapItem != null) {
                    result.put(key, copyMapWithNull(mapItem))
                } else {
                    val listItem = value as? List<Any?>
                    if (listItem != null) {
                        result.put(key, copyListWithNull(listItem))
                    } else {
                        // value can be a String, Double, Boolean or null
                        result.put(key, value)
                    }
                }
            }
        }
        return result
    }

    private fun copyListWithNull(configuration: List<Any?>): MutableList<Any?> {
        var result: MutableList<Any?> = mutableListOf()
        for (item in configuration) {
            val mapItem = item as? Map<String, Any?>;
            if (mapItem != null) {
                result.add(copyMapWithNull(mapItem))
            } else {
                val listItem = item as? List<Any?>;
                if (listItem != null) {
                    result.add(copyListWithNull(listItem))
                } else {
                    result.add(item)
                }
            }
        }
        return result
    }


    /**
     * Deep copy for the static configuration: '_' keys are dropped and {template:…} strings are
     * replaced by the resolved template, while templates that do not resolve stay as text.
     */
    internal fun copyMapAndResolveTemplates(configuration: Map<String, Any?>): MutableMap<String, Any?> {
        var result: MutableMap<String, Any?> = mutableMapOf()
        for ((key, value) in configuration.entries) {
            if (key[0] != '_') {
                val mapItem = value as? Map<String, Any?>
                if (mapItem != null) {
                    result.put(key, copyMapAndResolveTemplates(mapItem))
                } else {
                    val listItem = value as? List<Any?>
                    if (listItem != null) {
                        result.put(key, copyListAndResolveTemplates(listItem))
                    } else {
                        if (value is String) result[key] = resolveTemplateOrLeave(value) else result[key] = value
                    }
                }
            }
        }
        return result
    }

    internal fun copyListAndResolveTemplates(configuration: List<Any?>): MutableList<Any?> {
        var result: MutableList<Any?> = mutableListOf()
        for (item in configuration) {
            val mapItem = item as? Map<String, Any?>;
            if (mapItem != null) {
                result.add(copyMapAndResolveTemplates(mapItem))
            } else {
                val listItem = item as? List<Any?>;
                if (listItem != null) {
                    result.add(copyListAndResolveTemplates(listItem))
                } else {
                    if (item is String) result.add(resolveTemplateOrLeave(item)) else result.add(item)
                }
            }
        }
        return result
    }

    /**
     * Copies a value that is to be stored under another node. Maps and lists are deep-copied
     * without Id and '_' keys, so the copy carries no node identity or internal state, and scalars
     * are returned as they are.
     */
    internal fun copyAsValue(configuration: Any): Any {
        var result: Any = configuration
        val mapItem = configuration as? Map<String, Any?>; if (mapItem != null) {
            result = copyMapAsValue(mapItem)
        } else {
            val listItem = configuration as? List<Any?>; if (listItem != null) {
                result = copyListAsValue(listItem)
            }
        }
        return result
    }

    internal fun copyMapAsValue(configuration: Map<String, Any?>): MutableMap<String, Any?> {
        var result: MutableMap<String, Any?> = mutableMapOf()
        for ((key, value) in configuration.entries) {
            // Don't copy internal properties (starting with '_') or 'Id' property
            if (key[0] != '_' && key != "Id") {
                val mapItem = value as? Map<String, Any?>
                if (mapItem != null) {
                    result.put(key, copyMapAsValue(mapItem))
                } else {
                    val listItem = value as? List<Any?>
                    if (listItem != null) {
                        result.put(key, copyListAsValue(listItem))
                    } else {
                        result.put(key, value)
                    }
                }
            }
        }
        return result
    }

    internal fun copyListAsValue(configuration: List<Any?>): MutableList<Any?> {
        var result: MutableList<Any?> = mutableListOf()
        for (item in configuration) {
            val mapItem = item as? Map<String, Any?>;
            if (mapItem != null) {
                result.add(copyMapAsValue(mapItem))
            } else {
                val listItem = item as? List<Any?>;
                if (listItem != null) {
                    result.add(copyListAsValue(listItem))
                } else {
                    result.add(item)
                }
            }
        }
        return result
    }

    // Resolves a "{template:...}" identifier through the embeds helper, or returns the identifier unchanged.
    internal fun resolveTemplateOrLeave(templateIdentifier: String): Any {
        val matchPattern = "\\{template:.*?\\}".toRegex()
        val templateMatches = matchPattern.find(templateIdentifier);
        // If pattern it not a template definition just leave it
        if (templateMatches == null) return templateIdentifier

        // {template:Card} is cut to template:Card and split once at ':', which gives the name
        // Card.
        val templateKey = templateIdentifier.substring(1, templateIdentifier.length - 1)
        val templateParts = templateKey.split(':', limit = 2)

        // Resolve template via the embedsHelper
        val resolvedTemplate = embedsHelper.resolveTemplate(templateParts[1])
        // If we didn't resolve anything return the original identifier, else return the resolved value.
        return if (resolvedTemplate == null) {
            Core.errorLog("ConfigurationCore unable to resolveTemplate: " + templateParts[1])
            templateIdentifier
        } else resolvedTemplate
    }

    /**
     * The callback runs on a clean pass after the reorder command has been applied.
     */
    fun reorderListAtId(
        id: String,
        path: String,
        orderProperty: String,
        order: List<Any?>,
        callback: () -> Unit
    ) {
        reorderListAtId(id, path, orderProperty, order)
        runOnNextCleanLoop(callback)
    }

    /**
     * Reorders the list at path inside node id to follow order, matching each item by its
     * orderProperty value. The change is made only when the list and order have the same length
     * and every entry of order finds an item; otherwise nothing happens. Items keyed a, b, c with
     * order [c, a, b] become [c, a, b]. The rebuilt items keep their Ids, so the next purge gives
     * their parked subscribers back.
     */
    fun reorderListAtId(
        id: String,
        path: String,
        orderProperty: String,
        order: List<Any?>
    ) {
        // Set on the calling thread, so the loop does not treat the tree as clean before the
        // queued command has run.
        configurationDirty = true
        runOnLoop {
            // A missing node falls back to an empty map, where the lookup finds no list and
            // nothing changes.
            val nodeConfig = mutableConfigurationWithId(id) ?: mutableMapOf()
            @Suppress("UNCHECKED_CAST")
            val nodes: MutableList<Any>? = (lookupNode(path, nodeConfig) as MutableList<Any>?)
            nodes?.let { nodesArray ->
                if (nodesArray.size == order.size) {
                    val unorderedNodes: MutableList<Any> = order.mapNotNull { id ->
                        nodesArray.find {
                            it is Map<*, *> && it[orderProperty] == id
                        }
                    }.toMutableList()
                    if (unorderedNodes.size == nodesArray.size) {
                        val changesConfiguration = mapOf(path to unorderedNodes)
                        updateConfigurationAtIdUnsafe(id, changesConfiguration)
                    }
                }
            }
        }
    }

    /**
     * ready runs on a clean pass after the update. The second queued command, which runs right
     * after the update in the same batch, marks the tree dirty again and only then queues ready,
     * so ready waits until the change has been hashed.
     */
    fun updateConfigurationAtId(
        nodeId: String,
        changes: Map<String, Any?>,
        ready: () -> Unit
    ) {
        updateConfigurationAtId(nodeId, changes)
        runOnLoop {
            configurationDirty = true
            runOnNextCleanLoop(ready)
        }
    }

    /**
     * Same order as above; result gets a snapshot taken on that clean pass, or null if the node no
     * longer exists.
     */
    fun updateConfigurationAtIdWithResult(
        nodeId: String,
        changes: Map<String, Any?>,
        result: (Map<String, Any?>?) -> Unit
    ) {
        updateConfigurationAtId(nodeId, changes)
        runOnLoop {
            configurationDirty = true
            runOnNextCleanLoop {
                result(this.snapshotConfigurationAtId(nodeId))
            }
        }
    }

    /**
     * Queues a change set for node id. Keys are property names or dotted paths into child nodes,
     * and a null value removes the property. The changes are copied now, nulls kept, so the caller
     * may reuse its map.
     */
    fun updateConfigurationAtId(id: String, changes: Map<String, Any?>) {
        configurationDirty = true
        // Take a snapshot of any MutableMap passed in during runOnLoop so it doesn't get modified from outside later
        val configurationSnapshot = this.copyMapWithNull(changes)
        runOnLoop {
            updateConfigurationAtIdUnsafe(id, configurationSnapshot, 0)
        }
    }


    /**
     * Applies changes to the node directly, either from the loop or, as mergePersistentState does,
     * while loading. Replacing a static property first unregisters every node below the old value
     * and parks their subscribers, so maps that arrive again with the same Ids get them back at
     * the next purge. Values are converted the way createInMemoryMap converts them, with this
     * node's Id in front of its ancestors. A string starting with '{' triggers a re-parse of
     * embeds, sources and {tag|prop} values on the whole node after all keys are set.
     */
    internal fun updateConfigurationAtIdUnsafe(id: String, changesConfiguration: Map<String, Any?>, depth: Int = 0) {
        val mutableConfiguration = mutableConfigurationWithId(id)
        if (mutableConfiguration == null) {
            Core.errorLog("WARNING: updateConfigurationAtId() called with missing node: $id")
            return
        }
        // Only the top-level call marks the tree dirty; calls forwarded at depth 1 or more rely on
        // it.
        if (depth == 0) {
            configurationDirty = true
        }
        updateNodesWithChanges(id)
        // An Id in the changes is skipped, so an update never renames a node.
        if (changesConfiguration.containsKey("Id")) {
            Core.errorLog("UpdateConfiguration ignored attempt to overwrite Id in: $id")
        }
        var embedsParseNeeded = false

        val newProperties = mutableMapOf<String, Any?>()
        changesConfiguration.forEach { (propertyPath, value) ->
            if (propertyPath == "Id") {
                return@forEach
            }
            newProperties[propertyPath] = value
        }
        for (entry in newProperties) {
            val propertyPath = entry.component1()
            val value = entry.component2()

            val components = propertyPath.split('.')
            if (components.size > 1) {
                // Dotted paths are forwarded to the node that owns the parent path
                val parentPropertyPath = propertyPath.dropLast(components.last().length + 1)
                val parentNode = lookupNode(parentPropertyPath, mutableConfiguration)
                if (parentNode is Map<*, *>) {
                    val subTarget = parentNode["Id"]
                    if (subTarget is String) {
                        val lastKey = components.last()
                        updateConfigurationAtIdUnsafe(subTarget, mapOf(lastKey to value), depth + 1)
                    }
                }
                continue
            }

            val attachToKey = propertyPath
            var subvalue = value

            val options = getOptionsForPropertyOptionInConfiguration(attachToKey, mutableConfiguration)
            // Data and source values are treated as plain values: their old content is not
            // unregistered, a null does not remove them, and new maps under them are not
            // subscribable.
            val isStatic = !(options.contains("data") || options.contains("source"))

            if (containsOptionProperty(attachToKey, mutableConfiguration) && isStatic) {
                val currentValue = getOptionProperty(attachToKey, mutableConfiguration)!!

                performActionOnNodes(currentValue) {
                    val tempId = it["Id"] as String?
                    if (tempId != null) {
                        removeSubscribableNode(tempId)
                        if (it["_DataTarget"] != null) {
                            Core.dataVerseCore.removeTarget(tempId)
                        }
                    }
                }
                if (subvalue == null) {
                    removeOptionProperty(attachToKey, mutableConfiguration)
                }
            }

            // A String or List _DataTarget is stored as is and registered again with dataVerseCore
            // at once.
            if (attachToKey == "_DataTarget" && (subvalue is String || subvalue is List<*>)) {
                setOptionProperty(attachToKey, subvalue, mutableConfiguration)
                Core.dataVerseCore.importTargetsForNode(mutableConfiguration)
            } else {
                val ancestors = listOf(id) + (mutableConfiguration["_ancestors"] as List<String>? ?: listOf())
                if (subvalue != null) {
                    if (subvalue is Map<*, *>) {
                        subvalue = createInMemoryMap(subvalue as Map<String, Any?>, isStatic, ancestors)
                        setOptionProperty(attachToKey, subvalue, mutableConfiguration)
                    } else if (subvalue is List<*>) {
                        // The list options of the stored key apply, so a key Items:first stores
                        // only the first element of the new list.
                        val newList = applyListOptions(options, subvalue as List<Any?>)
                        when (newList) {
                            is List<*> -> subvalue = createInMemoryList(newList as List<Any?>, isStatic, ancestors)
                            is Map<*, *> -> subvalue = createInMemoryMap(newList as Map<String, Any?>, isStatic, ancestors)
                            else -> subvalue = newList
                        }

                        setOptionProperty(attachToKey, subvalue, mutableConfiguration)
                    } else {
                        if (subvalue is String) {
                            // Only strings starting with '{' ask for the re-parse; other strings
                            // are stored as they are.
                            embedsParseNeeded = embedsParseNeeded || subvalue!!.isNotEmpty() && subvalue!![0] == '{'
                            setOptionProperty(attachToKey, subvalue, mutableConfiguration)
                        } else if (subvalue is Long || subvalue is Float || subvalue is Boolean) {
                            setOptionProperty(attachToKey, subvalue, mutableConfiguration)
                        } else if (subvalue is Int) {
                            setOptionProperty(attachToKey, (subvalue as Int).toLong(), mutableConfiguration)
                        } else {
                            // Other types are logged but still stored.
                            setOptionProperty(attachToKey, subvalue, mutableConfiguration)
                            Core.errorLog("ConfigurationCore updateConfiguration with unsupported value: $subvalue for key: $attachToKey")
                        }
                    }
                }
            }
        }

        if (embedsParseNeeded) {
            embedsHelper.parseEmbeds(mutableConfiguration, mutableConfiguration)
            embedsHelper.parseSourceProperty(mutableConfiguration, mutableConfiguration)
            parseInheritedValues(mutableConfiguration, mutableConfiguration)
        }
    }

    /**
     * ready runs on a clean pass after the replacement has been applied.
     */
    fun replaceConfigurationAtId(nodeId: String, newNodes: List<Map<String, Any?>>, ready: () -> Unit) {
        replaceConfigurationAtId(nodeId, newNodes)

        runOnNextCleanLoop(ready)
    }

    /**
     * Queues the replacement of node nodeId by newNodes, which are copied now without '_' keys or
     * null values.
     */
    fun replaceConfigurationAtId(nodeId: String, newNodes: List<Map<String, Any?>>) {
        configurationDirty = true
        val staticConfig = newNodes.map { copyMap(it) }
        runOnLoop {
            replaceConfigurationAtIdUnsafe(nodeId, staticConfig)
        }
    }

    /**
     * Replaces the node inside its parent container, after unregistering every node in the old
     * subtree and parking its subscribers. In a map parent only the first new map is used, set
     * under the parent's key. In a list parent the old element is removed and all new maps are
     * inserted at its index, so replacing index 2 of [a, b, c, d] with [x, y] gives [a, b, x, y,
     * d]. The new nodes get the replaced node's ancestors, and an empty list inserts nothing.
     */
    internal fun replaceConfigurationAtIdUnsafe(id: String, staticConfigurations: List<Map<String, Any?>>) {
        configurationDirty = true
        updateNodesWithChanges(id)

        // Returns without a log when no container holds the node, as for the root.
        val upperLevelMap = findParentInConfiguration(id) ?: return
        val mutableConfiguration = mutableConfigurationWithId(id)
        if (mutableConfiguration == null) {
            Core.errorLog("ConfigurationCore replaceConfigurationAtId called with missing node: $id")
            return
        }

        val ancestors = mutableConfiguration["_ancestors"] as List<String>
        performActionOnNodesAtId(id) {
            val tempId = it["Id"] as? String
            if (tempId != null) {
                removeSubscribableNode(tempId)
                if (it["_DataTarget"] != null) {
                    Core.dataVerseCore.removeTarget(tempId)
                }
            }
        }

        if (staticConfigurations.isNotEmpty()) {
            val (lowerLevelObject, key) = upperLevelMap

            val options = getOptionsForPropertyOptionInConfiguration(key, mutableConfiguration)
            val isStatic = !(options.contains("data") || options.contains("source"))
            if (lowerLevelObject is Map<*, *>) {
                val subConfiguration = createInMemoryMap(staticConfigurations.first(), isStatic, ancestors)
                setOptionProperty(key, subConfiguration, lowerLevelObject as MutableMap<String, Any?>)        // Map
            } else if (lowerLevelObject is List<*>) {
                val keyPosition = Integer.parseInt(key)
                val newValues = staticConfigurations.map { createInMemoryMap(it, isStatic, ancestors) }
                (lowerLevelObject as MutableList<Any>).removeAt(keyPosition)
                (lowerLevelObject as MutableList<Any>).addAll(keyPosition, newValues)
            }
        }
    }

    fun removeConfigurationAtId(nodeId: String, callback: () -> Unit) {
        removeConfigurationAtId(nodeId)
        runOnNextCleanLoop(callback)
    }

    /**
     * Marks the tree dirty on the calling thread and queues the removal for the loop.
     */
    fun removeConfigurationAtId(nodeId: String) {
        configurationDirty = true
        runOnLoop {
            removeConfigurationAtIdUnsafe(nodeId)
        }
    }

    /**
     * Unregisters every node in the subtree, parking their subscribers, then removes the node from
     * its parent map or list. Removal subscribers whose node is not rebuilt are called on a later
     * clean pass by purgeStoredSubscribers.
     */
    private fun removeConfigurationAtIdUnsafe(id: String) {
        configurationDirty = true
        updateNodesWithChanges(id)
        performActionOnNodesAtId(id) {
            val tempId = it["Id"] as String?
            if (tempId != null) {
                removeSubscribableNode(tempId)

                if (it["_DataTarget"] != null) {
                    Core.dataVerseCore.removeTarget(tempId)
                }
            }
        }

        val upperLevelMap = findParentInConfiguration(id)
        if (upperLevelMap != null) {
            val (lowerLevelObject, key) = upperLevelMap

            if (lowerLevelObject is Map<*, *>) {
                (lowerLevelObject as MutableMap<String, Any>).remove(key)        // Map
            } else if (lowerLevelObject is List<*>) {
                // For a list parent, the key is the element's index as text.
                val keyPosition = Integer.parseInt(key)
                (lowerLevelObject as MutableList<Any>).removeAt(keyPosition)
            }
        }
    }

    /**
     * Finds the container holding the node with the given id.
     *
     * @param id
     * @return Pair(superNode, key)
     */
    fun findParentInConfiguration(id: String): Pair<Any?, String>? {
        // Searches the in-memory tree depth first from the root; the key is the map key or, for a
        // list, the index as text.
        return findInConfiguration(id, configuration)
    }

    private fun findInConfigurationNodeMatches(id: String, value: Any?): Boolean {
        if (value != null && value is Map<*, *>) {
            (value as Map<String, Any?>)["Id"]?.let {
                if (it as String == id) {
                    return true
                }
            }

        }
        return false
    }

    /**
     * Depth-first search that returns the first container whose direct child has the Id, testing
     * each child as a match before descending into it. Map keys come from getOptionProperties, so
     * the key returned is the bare property name.
     */
    private fun findInConfiguration(id: String, configuration: Any?): Pair<Any?, String>? {
        if (configuration == null)
            return null
        if (configuration is Map<*, *>) {
            for (key in getOptionProperties(configuration as Map<String, Any?>)) {
                val options = getOptionsForPropertyOption(key)
                if (options.contains("data") || options.contains("source")) {
                    return null
                }
                val e = getOptionProperty(key, configuration)
                if (findInConfigurationNodeMatches(id, e)) {
                    return Pair(configuration, key)
                }
                val innerMatch = findInConfiguration(id, e)
                if (innerMatch != null) {
                    return innerMatch
                }
            }
        } else if (configuration is List<*>) {
            for (i in 0..configuration.count() - 1) {
                val e = configuration.get(i)
                if (findInConfigurationNodeMatches(id, e)) {
                    return Pair(configuration, i.toString())
                }
                val innerMatch = findInConfiguration(id, e)
                if (innerMatch != null) {
                    return innerMatch
                }
            }
        } // We abort if it isn't a map or list. We also stop when
        // we find a property with source or data options
        return null
    }

    /**
     * Convenience to find the value for a path of the form `nodeId.subPath` in a given configuration
     *
     * Note: The node id is taken up to the first dot, so ids containing dots are not handled
     */
    internal fun valueInConfiguration(path: String, configuration: Map<String, Any?>): Any? {
        if (path.contains('.')) {
            val parts = path.split('.', limit = 2)
            val id = parts[0]
            val id_path = parts[1]

            // Card1.Title.Text finds the node Card1 anywhere in configuration and reads Title.Text
            // from it.
            val node = findIdInConfiguration(id, configuration)
            if (node != null) {
                return valueAtPath(id_path, node)
            }
        }
        return null
    }

    internal fun valueInStaticConfiguration(path: String): Any? {
        return valueInConfiguration(path, staticConfiguration)
    }

    /**
     * Searches depth first through maps and through lists of maps, data values included, and the
     * first map with a matching Id wins; the given map itself is checked first.
     */
    internal fun findIdInConfiguration(
        nodeId: String,
        configuration: Map<String, Any?>
    ): MutableMap<String, Any?>? {
        if (configuration["Id"] == nodeId) {
            return configuration as MutableMap
        }
        configuration.forEach {
            val value = it.value
            if (value is List<*>) {
                (value as List<Any?>).forEach {
                    if (it is Map<*, *>) {
                        val node = findIdInConfiguration(nodeId, it as Map<String, Any?>)
                        if (node != null) {
                            return node
                        }
                    }
                }
            } else if (value is Map<*, *>) {
                val node = findIdInConfiguration(nodeId, it.value as Map<String, Any?>)
                if (node != null) {
                    return node
                }
            }
        }
        return null
    }

    /**
     * Note: This is the equivalent of `lookupNode(path, configuration)` on the current configuration
     *
     * @param path
     * @return
     */
    fun lookupNode(path: String): Any? {
        return lookupNode(path, this.configuration)
    }

    /**
     * Looks up a dotted path in the given configuration; empty path components are read as "0"
     *
     * @param path
     * @return
     */
    fun lookupNode(path: String, configuration: Any): Any? {
        // Items..Title becomes [Items, 0, Title], which reads Title of the first item.
        val components = path.split('.').map { if (it.equals("")) "0" else it }
        return lookupNode(components, configuration)
    }

    /**
     * Walks `pathElements` through nested maps and lists.
     *
     * List elements are addressed by index, `__FIRST__`, `__LAST__` or node id (the last match wins).
     *
     * @return the node at the path, or null if there is none
     */
    fun lookupNode(pathElements: List<String>, configuration: Any): Any? {
        // Map steps use getOptionProperty, so a step may leave out the key's options, while list
        // steps take an index, __FIRST__, __LAST__ or an Id. A step that finds nothing, or reaches
        // a scalar, ends the walk with null.
        val key = pathElements.first()
        val remainingPathElements = if (pathElements.size > 1) pathElements.subList(1, pathElements.size) else null
        var node: Any? = null

        if (configuration is Map<*, *>) {
            node = getOptionProperty(key, configuration as Map<String, Any?>)
        } else if (configuration is List<*>) {
            var index = key.toIntOrNull()
            index = index ?: when (key) {
                "__FIRST__" -> {
                    0
                }
                "__LAST__" -> {
                    configuration.lastIndex
                }
                else -> null
            }
            if (index == null) {
                // Try looking up the key as if it were a nodeId, but iterate over the list in order to find it
                for (element in configuration as List<Any?>) {
                    if (element is Map<*, *>) {
                        if ((element as Map<String, Any>)["Id"] == key) {
                            node = element
                        }
                    }
                }
            } else {
                // getOrNull turns out-of-range and negative indices into null.
                node = configuration.getOrNull(index)
            }
        } else {
            Core.platform.log("** lookupNode unhandled type ${configuration::class}")
        }
        if (node != null && remainingPathElements != null) {
            return lookupNode(remainingPathElements, node)
        }
        return node
    }


    /**
     * Reads a value by a path whose first step is a node Id, such as Card1.Title. If no
     * subscribable node has that Id, the whole path is read from the root of the tree instead, and
     * that fallback is logged when it happens off the worker thread. Without a dot the path names
     * both the node and the property, since substringAfter then returns the whole string.
     */
    fun valueAtPath(path: String): Any? {
        val targetId = path.substringBefore('.')
        val configurationMap = configurationWithId(targetId)
        if (configurationMap != null) {
            val pathString = path.substringAfter('.')
            return valueAtPath(pathString, configurationMap)
        }
        else {
            // Log lookups made outside the executing worker
            if (Core.platform.currentThreadIdentifier() != this.executingWorker) {
                Core.errorLog("valueAtPath unsafe usage detected, trying to access path: ${path}")
            }
            return valueAtPath(path, this.configuration)
        }
    }

    /**
     * Lookup a configurationValue by a dot-separated path with option property syntax
     */
    fun valueAtPath(path: String, configuration: Any): Any? {

        // Only the last step is read as a property or list index, and the rest is walked with
        // lookupNode: Items.__LAST__ returns the last element of the Items list, and Header.Title
        // the Title of the Header map. The UNDEFINED marker left by list options reads as null.
        val lastDot = path.substringAfterLast('.')

        if (lastDot == path && configuration is Map<*, *>) { // No dots in path
            val property = path
            val returnValue = Core.configurationCore.getOptionProperty(property, configuration as MutableMap<String, Any?>)
            if (returnValue != "__UNDEFINED__"){
                return returnValue
            }
        }
        else {
            val pathToIt = path.dropLast(lastDot.length+1)
            val search = lookupNode(pathToIt, configuration)
            if (search != null){
                if (search is MutableMap<*,*>) {
                    val property = lastDot
                    val returnValue = Core.configurationCore.getOptionProperty(property, search as MutableMap<String, Any?>)
                    if (returnValue != "__UNDEFINED__"){
                        return returnValue
                    }
                }
                else if (search is MutableList<*>) {
                    val prop = lastDot

                    val indexProp = prop.toIntOrNull()
                    if (indexProp != null) {
                        return search.getOrNull(indexProp)
                    }
                    if (prop == "__FIRST__") {
                        return search.firstOrNull()
                    }
                    if (prop == "__LAST__") {
                        return search.lastOrNull()
                    }
                    // Any other step on a list is logged and gives null.
                    Core.errorLog("ValueAtPath $prop can not be used as a index in a list")
                }
            }
        }
        return null
    }

    /**
     * Text dump of the whole in-memory tree.
     */
    fun dump(): String {
        return prettyPrintConfiguration(this.configuration)
    }

    /**
     * Pretty print configuration into a printable string
     */
    fun prettyPrintConfiguration (configuration: Any): String {
        val output = StringBuilder()
        output.appendLine()
        prettyPrintConfiguration(configuration, output, 0)
        return output.toString()
    }

    /**
     * Orders keys for printing. Every scalar key, Id included, is compared as za plus its name and
     * every map or list as zz plus its name, so scalars print first and containers after, each
     * group in name order.
     */
    private fun prettySort(keys: List<String>, map: Map<String, Any?>): List<String> {
        return keys.sortedWith( Comparator<String> { s1: String, s2: String ->

            var string1 = s1
            var string2 = s2

            val propRaw1 = Core.configurationCore.getOptionProperty(string1, map)
            val propRaw2 = Core.configurationCore.getOptionProperty(string2, map)

            if (propRaw1 is Map<*,*> || propRaw1 is List<*>) {
                string1 = "zz$string1"
            } else {
                string1 = if (s1 == "Id") s1 else "zb$s1"
                if (string1 != "Module") {
                    string1 = "za$s1"
                }
            }

            if (propRaw2 is Map<*,*> || propRaw2 is List<*>) {
                string2 = "zz$string2"
            } else {
                string2 = if (s2 == "Id") s2 else "zb$s2"
                if (string2 != "Module") {
                    string2 = "za$s2"
                }
            }

            if (string1 > string2) 1
            else if (string1 < string2) -1
            else 0
        })
    }


    /**
     * Pretty print configuration into a printable string (recursive part)
     */
    fun prettyPrintConfiguration (configuration: Any, output: StringBuilder, level: Int) {
        // Map keys print sorted with '_' keys hidden, and lists under a :data key print only their
        // size unless the key also contains prettyprint. A null value prints as the quoted text
        // "null", and values of types not handled below print nothing after the arrow.
        val prefix = "   ".repeat(level)
        if (configuration is Map<*, *>) {
            output.append(prefix + "{")
            output.appendLine()

            val c = configuration as MutableMap<String, Any?>
            val sortedKeys = prettySort(c.keys.toList(), c).filter { it[0] != '_' } // Hide values beginning with _

            for (key in sortedKeys) {
                output.append(prefix + key + " => ")
                val value = c[key] ?: "null"
                if (key.contains(":data") && !key.contains("prettyprint") && value is List<*>) {
                    output.append("..${value.size} data elements ..")
                }
                else if (value is Map<*, *> || value is List<*>) {
                    output.appendLine()
                    prettyPrintConfiguration(value, output, level + 1)
                }
                else {
                    // Scalars are printed with level 0 so they carry no indent after the arrow.
                    prettyPrintConfiguration(value, output, 0)
                }
                output.appendLine()
            }
            output.append(prefix + "}")
        }
        else if (configuration is List<*>) {
            output.append(prefix + "[")
            output.appendLine()
            for ((index, item) in configuration.withIndex()) {
                prettyPrintConfiguration(item ?: "null", output, level + 1)
                if (index < configuration.size - 1) {
                    output.append(",")
                    output.appendLine()
                }
                else {
                    output.appendLine()
                }
            }
            output.append(prefix + "]")
        }
        else if (configuration is Int || configuration is Long || configuration is Boolean || configuration is Double || configuration is Float) {
            output.append(prefix + configuration.toString())
        }
        else if (configuration is String) {
            output.append(prefix + "\"" + configuration + "\"")
        }
    }

    /**
     * Logs each node that has subscribers, with their ids; the removal list is printed only for
     * nodes that also have change subscribers.
     */
    fun dumpSubscribableNodes() {
        Core.log("** dumpSubscribableNodes")
        for (e in subscribableNodes) {
            val changeSubs = e.value.changeSubscribers.size
            val removalSubs = e.value.removalSubscribers.size
            if (changeSubs+removalSubs > 0) {
                Core.log("**  ${e.key} changeSub.: ${changeSubs} removalSub.: ${removalSubs}")
            }
            if (changeSubs > 0) {
                Core.log("** Change")
                for (subscriber in e.value.changeSubscribers) {
                    Core.log("**    ${subscriber.subscriberId}")
                }
                Core.log("** Removal")
                for (subscriber in e.value.removalSubscribers) {
                    Core.log("**    ${subscriber.subscriberId}")
                }
            }
        }
    }

    /**
     * Return the configurationMap of the subscribable node with the given id, or null if there is none
     */
    fun configurationWithId(id: String): MutableMap<String, Any?>? {

        // Only nodes registered as subscribable are found, and only once createInMemoryMap has
        // finished building them.
        val node = subscribableNodes[id]
        if (node != null) {
            return node.configuration
        }
        return null
    }

    /**
     * Add internal state to a node in the configuration (property names prefixed with _)
     */
    fun setInternalStateForId(id: String, properties: Map<String, Any?>) {
        // Lookup id
        val configuration = mutableConfigurationWithId(id)
        if (configuration != null) {
            for (key in properties.keys) {
                val value = properties[key]
                // {selected: true} is stored as _selected, and a null value removes the key.
                // Copies, JSON export without internal state, and hashing all skip '_' keys, so
                // setting them does not notify subscribers.
                val internalKey = if (key[0] == '_') key
                else "_" + key
                if (value == null) {
                    configuration.remove(internalKey) // Deleting state stuff if value is null. Not interested in persisting null
                }
                else {
                    configuration.set(internalKey, value)
                }
            }
        }
    }

    /**
     * keysForRemoval are given without the underscore, so [selected] removes _selected; keys the
     * node lacks are ignored.
     */
    fun clearInternalState(id: String, keysForRemoval: List<String>) {
        // Lookup id
        val configuration = mutableConfigurationWithId(id)
        if (configuration != null) {
            val internalStateKeys = configuration.keys.filter { it[0] == '_' }
            val keysForRemovalWithUnderscore = keysForRemoval.map {
                return@map "_" + it
            }
            val intersect = internalStateKeys.intersect(keysForRemovalWithUnderscore)
            for (element in intersect) {
                configuration.remove(element)
            }
        }
    }

    /**
     * Get the internal state of a node in the configuration, with the _ prefix removed from the names
     */
    fun getInternalStateForId(id: String): MutableMap<String, Any?>? {

        // Returns a new map of the node's '_' keys with the first character cut, so _ancestors
        // comes back as ancestors; null for an unknown node.
        val res = mutableMapOf<String, Any?>()

        // Lookup id
        val configuration = mutableConfigurationWithId(id)
        if (configuration != null) {
            val filtered = configuration.filterKeys { it[0] == '_' }
            for(element in filtered) {
                res.set(element.key.substring(1), element.value)
            }
            return res
        }
        return null
    }

    /**
     * Store a property value for an id.
     * The same id/property is stored to make a overwrite.
     */
    fun setPersistentState(id: String, property: String, value: Any) {
        // Writes one small JSON file per configuration, node and property, such as
        // PersistentState/Main-Card1_selected, so a later save for the same pair overwrites it;
        // mergePersistentState applies these files when a configuration with the same name is
        // loaded.
        val check = toJSON(mapOf("id" to id, "property" to property, "value" to value), false)
        val persistentName = "PersistentState/${activeConfigurationName}-${id}_${property}"
        Core.platform.saveString(persistentName, check)
    }

    /**
     * Merge any persistent stuff in to configuration
     */
    private fun mergePersistentState() {
        // A file applies when its name up to the first '-' equals the active configuration name.
        // Each file is applied through updateConfigurationAtIdUnsafe; files missing a field are
        // skipped, and those that throw while parsing or applying are logged.
        val files = Core.platform.listFiles("PersistentState")
        for (file in files) {
            val configName = file.substringBefore('-')
            if (configName == activeConfigurationName) {
                val current = Core.platform.loadString("PersistentState/${file}")
                if (current != null) {
                    try {
                        val parsed = Core.platform.parseJSON(current)
                        if (parsed != null) {
                            val id = parsed["id"] as String?
                            val property = parsed["property"] as String?
                            val value = parsed["value"]
                            if (id != null && property != null && value != null) {
                                updateConfigurationAtIdUnsafe(id, mapOf(property to value))
                            }
                        }
                    }
                    catch (e: Exception) {
                        Core.errorLog("Failed to merge persistent state:\n${e}")
                    }
                }
            }
        }
    }

    /**
     * Write current configuration as JSON without internal state
     */
    fun toJSON(): String {
        return toJSON(configuration, false)
    }

    /**
     * Write current configuration as JSON and include internal state
     */
    fun toJSONWithInternalState(): String {
        return toJSON(configuration, true)
    }

    /**
     * Write JSON of element, ignoring all properties that start with '_' unless includeInternalState is set
     */
    fun toJSON(element: Any, includeInternalState: Boolean = false): String {
        val output = StringBuilder()
        toJSON(output, element, includeInternalState)
        return output.toString()
    }


    /**
     * Writes element recursively: maps become objects with their keys written as text, MutableList
     * values arrays, strings quoted with backslashes and quotes escaped, booleans true or false,
     * and anything else its toString(), which covers numbers.
     */
    fun toJSON(output: StringBuilder, element: Any, includeInternalState: Boolean) {
        if (element is Map<*,*>) {
            @Suppress("UNCHECKED_CAST")
            val dict = element as Map<Any?, Any?>
            output.append("{")
            // Non-String keys are always written; String keys starting with '_' only when internal
            // state is requested.
            val keys = dict.keys.filter { it !is String || it[0] != '_' || includeInternalState }
            for ((index, key) in keys.withIndex()) {
                output.append("\"" + key + "\":")
                val value = dict[key]
                if (value == null) output.append("null") else toJSON(output, value, includeInternalState)
                if (index < keys.size - 1) output.append(",")
            }
            output.append("}")
        }
        else if (element is MutableList<*>) {
            output.append("[")
            for ((index, item) in element.withIndex()) {
                if (item == null) output.append("null") else toJSON(output, item, includeInternalState)
                if (index < element.size-1) output.append(",")
            }
            output.append("]")
        }
        else if (element is String) {
            output.append("\"")
            output.append(element.replace("\\", "\\\\").replace("\"", "\\\""))
            output.append("\"")
        }
        else if (element is Boolean) {
            if (element) {
                output.append("true")
            }
            else {
                output.append("false")
            }
        }
        else {
            output.append(element.toString())
        }
    }


    /**
     * Returns the live node map from mutableNodeMap, so changes made to it change the tree without
     * marking anything dirty.
     */
    fun mutableConfigurationWithId(id: String): MutableMap<String, Any?>? {
        val node = mutableNodeMap[id]
        if (node != null) {
            return node
        }

        return null
    }

    /**
     * Visits the node with this Id and everything below it; an unknown Id visits nothing.
     */
    internal fun performActionOnNodesAtId(id: String, action: (node: Map<String, Any?>) -> Unit) {
        mutableConfigurationWithId(id)?.let {
            performActionOnNodes(it, action)
        }
    }

    /**
     * Calls action on every map in pre-order, parents before children, descending through maps and
     * lists but not into values under data or source keys. Only MutableMap and MutableList are
     * walked; other containers and scalars are ignored.
     */
    internal fun performActionOnNodes(configuration: Any, action: (node: Map<String, Any?>) -> Unit) {
        val root = configuration
        if (root is MutableMap<*,*>) {
            val rootMutableMap = root as MutableMap<String, Any?>
            action(rootMutableMap)

            // Iterate through all child elements, skip expanded data
            for ((property, child) in rootMutableMap) {
                val options = getOptionsForPropertyOption(property)
                if (!options.contains("data") && !options.contains("source")) {
                    if (child != null && (child is Map<*,*> || child is List<*>)) {
                        performActionOnNodes(child, action)
                    }
                }
            }
        } else if (root is MutableList<*>) {
            for (child in root) {
                if (child != null && (child is Map<*,*> || child is List<*>)) {
                    performActionOnNodes(child, action)
                }
            }
        }
    }


    /**
     * Builds a dotted path to the node with Id id, using property names for map steps and, for
     * list steps, the child's Id or its index when it has none. A node Btn in the Items list of a
     * node Home listed under Pages gives Configuration.Pages.Home.Items.Btn.
     */
    private fun pathToConfigurationSearch(id: String, core: ConfigurationCore, path: String, element: Any?): String? {
        if (element is MutableMap<*,*>) {
            val hash = element as MutableMap<String, Any?>
            if ((hash["Id"] as String?) == id) return "$path.$id"
            for (propertyOption in core.getOptionProperties(hash)) {
                Core.configurationCore.getPropertyForOptionProperty(propertyOption)
                val options = Core.configurationCore.getOptionsForPropertyOption(propertyOption)
                if (!options.contains("inherited") && !(options.contains("data") || options.contains("source"))) {
                    val child = Core.configurationCore.getOptionProperty(propertyOption, hash)
                    if (child != null) {
                        val res = pathToConfigurationSearch(id, core, "$path.$propertyOption", child)
                        if (res != null) return res
                    }
                }
            }
        }
        else if (element is MutableList<*>) {
            for ((index, child) in element.withIndex()) {
                var name = index.toString()
                if (child is MutableMap<*,*>) {
                    (child["Id"] as String?)?.let {
                        name = it
                    }
                }
                if (name == id) return "$path.$id"
                val res = pathToConfigurationSearch(id, core, "$path.$name", child)
                if (res != null) return res
            }
        }
        return null
    }


    /**
     * Starts at the Configuration key of the in-memory root, which must exist; returns the text
     * "unable to determine path" when the Id is not found.
     */
    fun pathToConfiguration(id: String) : String {
        val config: Any = Core.configurationCore.lookupNode("Configuration")!!
        val search = pathToConfigurationSearch(id, this, "Configuration", config)
        return search ?: "unable to determine path"
    }

    /**
     * While paused, clean() on this node refuses, so its changes stay queued instead of being
     * reported.
     */
    fun pauseChildChanges(id: String) {
        pauseList.add(id)
    }

    /**
     * Removing the id only lets clean() run again; the held-back node is checked on the next pass
     * that finds configurationDirty set.
     */
    fun resumeChildChanges(id: String) {
        pauseList.remove(id)
    }


    /**
     * Adds or replaces the subscriber on the loop, and the callback is first called on a clean
     * pass with the node's property names; an unknown id is only logged.
     */
    fun subscribeToChildChanges(id: String, subscriberId: String, callback: (List<String>) -> Unit) {
        val subscribableNode = subscribableNodes[id]
        if (subscribableNode != null) subscribableNode.addChangeSubscriber(
            subscriberId, callback
        )
        else {
            Core.errorLog("ConfigurationCore subscribeToChildChanges: missing node: $id")
        }
    }

    /**
     * Also removes the subscriber from the parked list, so a node rebuilt later does not bring it
     * back.
     */
    fun unsubscribeToChildChanges(id: String, subscriberId: String) {
        if (storedChangeSubscribers.containsKey(id)) storedChangeSubscribers[id]!!.removeAll {
            it.subscriberId == subscriberId
        }
        subscribableNodes[id]?.unsubscribeChange(subscriberId)
    }

    /**
     * Unknown ids are ignored without a log; the callback runs once the node is removed and not
     * rebuilt under the same Id.
     */
    fun subscribeToRemoval(id: String, subscriberId: String, callback: () -> Unit) {
        subscribableNodes[id]?.addRemovalSubscriber(subscriberId, callback)
    }

    fun unsubscribeToRemoval(id: String, subscriberId: String) {
        if (storedRemovalSubscribers.containsKey(id)) storedRemovalSubscribers[id]!!.removeAll {
            it.subscriberId == subscriberId
        }
        subscribableNodes[id]?.unsubscribeRemoval(subscriberId)
    }

    /**
     * Unregisters the node and parks its subscribers under its Id instead of dropping them, so a
     * node rebuilt with the same Id can take them over at the next purge. The map itself stays in
     * its parent until the caller removes or replaces it.
     */
    fun removeSubscribableNode(id: String) {
        if (subscribableNodes.containsKey(id)) {
            val node = subscribableNodes[id]!!
            for (callback in node.changeSubscribers) {
                if (!storedChangeSubscribers.containsKey(id)) storedChangeSubscribers[id] =
                    arrayListOf()
                storedChangeSubscribers[id]!!.add(callback)
            }
            for (callback in node.removalSubscribers) {
                if (!storedRemovalSubscribers.containsKey(id)) storedRemovalSubscribers[id] =
                    arrayListOf()
                storedRemovalSubscribers[id]!!.add(callback)
            }
            subscribableNodes.remove(id)
            nodesWithSubscribers.remove(id)
            mutableNodeMap.remove(id)
        }
    }

    /**
     * Checked by the loop after every command batch.
     */
    fun needsSubscriberPurge(): Boolean {
        return storedChangeSubscribers.size > 0 || storedRemovalSubscribers.size > 0
    }

    /**
     * Hands parked subscribers back to nodes that exist again under the same Id, marking those
     * nodes changed and the tree dirty.
     */
    fun purgeStoredSubscribers() {
        for ((id, subscribableNode) in subscribableNodes) {
            if (storedChangeSubscribers.containsKey(id)) {
                for (callback in storedChangeSubscribers[id]!!) subscribableNode.addChangeSubscriber(
                    callback
                )
                // The node that came back was filled while it had no subscriber: the next clean
                // pass reports its values to them.
                nodesWithChanges.add(id)
                configurationDirty = true
            }
            if (storedRemovalSubscribers.containsKey(id)) {
                for (callback in storedRemovalSubscribers[id]!!) subscribableNode.addRemovalSubscriber(
                    callback
                )
            }
            storedRemovalSubscribers.remove(id)
        }

        // what is left belongs to nodes that no longer exist: notify their removal subscribers
        for ((_, arrayList) in storedRemovalSubscribers) {
            for (callback in arrayList) {
                Core.configurationCore.runOnNextCleanLoop { callback.callback() }
            }
        }
        // Change subscribers parked for Ids that have no node are dropped here with the rest.
        storedChangeSubscribers.clear()
        storedRemovalSubscribers.clear()
    }

    /**
     * Data source request queued by addDataSourceIfResolvable and handled by
     * resolvePendingDataSources.
     */
    data class PendingDataSource(val nodeId: String, val property: String, val parameters: Map<String, Any?>)

    // Hash calculation - recursive
    @Suppress("UNCHECKED_CAST")
    internal fun calculateHashForNode(node: Any, depth: Int = 0): Int {
        /**
         * Hashes a value for change detection and stores each map's result under _hash, which
         * listChanges and recordChildHashes reuse. Map properties are taken in sorted order with
         * '_' keys excluded, so the stored _hash never feeds into later hashes. Maps and lists
         * nested more than five levels below the start contribute nothing, so changes that deep
         * leave the hash unchanged; scalars use their own hashCode.
         */
        var hash = 45067

        if (node is Map<*, *>) {
            val options = Core.configurationCore.getOptionProperties(node as Map<String, Any>).sorted()
            for (option in options) {
                val value = Core.configurationCore.getOptionProperty(option, node)
                // Shifting before each property makes its place in the sorted order count, not
                // just its name and value.
                hash = (hash shl 1) xor option.hashCode()
                if (value is Map<*, *> || value is List<*>) {
                    if (depth < 5) {
                        hash = hash xor calculateHashForNode(value, depth + 1)
                    }
                } else {
                    hash = hash xor (value?.hashCode() ?: 0)
                }
            }
        } else if (node is List<*>) {
            var optionIndex = 0
            for (option in node) {
                // The hash so far is multiplied before each item, so that items trading places
                // change the hash; xor alone, index included, would not see the order.
                hash *= 31
                if (option is Map<*, *> || option is List<*>) {
                    if (depth < 5) {
                        hash = hash xor calculateHashForNode(option, depth + 1) xor optionIndex
                    }
                } else {
                    hash = hash xor (option?.hashCode() ?: 0) xor optionIndex
                }
                optionIndex++
            }
        } else {
            hash = node.hashCode()
        }

        /**
         * The hash is written back only into mutable maps.
         */
        if (node is MutableMap<*, *>)
            (node as MutableMap<String, Any>)["_hash"] = hash

        return hash
    }

    /**
     * Embed to try again: action and input are passed back to handleEmbed for targetProperty of
     * targetNode.
     */
    data class PartlyResolved(
        val targetNode: String,
        val targetProperty: String,
        val action: String,
        val input: String
    )

    /**
     * Copy request: the value of sourceNode at the dotted sourceProperty goes to targetProperty of
     * targetNode.
     */
    data class DeferredLookup(
        val targetNode: String,
        val targetProperty: String,
        val sourceNode: String,
        val sourceProperty: String
    )


    // Set configuration filter
    fun setConfigurationFilter(items: List<String>) {
        /**
         * Takes effect for nodes built afterwards; the current tree is not filtered again.
         */
        filterItems = items
    }


    /**
     * interval and accumulatedDelay are in ms; accumulatedDelay grows with idle sleep and is reset
     * to 0 each time the command fires.
     */
    data class Poller(
        val name: String,
        val interval: Long,
        var accumulatedDelay: Long,
        val command: () -> Unit,
    )

    /**
     * Tracks the change subscribers of one node by hashing it. On dirty passes the loop calls
     * clean(), which compares the node's hash with the last one. On a difference it works out
     * which top-level properties changed by comparing per-property hashes. Reports are gathered
     * and delivered through one run-once clean-loop callback per node, so several changes between
     * deliveries arrive together.
     */
    class SubscribableNode(val id: String, val configuration: ConfigurationNode) {
        data class RemovalSubscriber(val subscriberId: String, val callback: () -> Unit)
        data class ChangeSubscriber(val subscriberId: String, var callback: (List<String>) -> Unit)

        /**
         * Random start value meaning no hash has been taken yet; unsubscribing the last subscriber
         * resets hash to it.
         */
        private val initialHash = Random.nextInt()
        private var hash = initialHash
        /**
         * Hash of each top-level property as last recorded, used to name what changed.
         */
        private var configurationHashes = mutableMapOf<String, Int>()
        /**
         * Unique per node instance, so a rebuilt node with the same Id does not replace the old
         * instance's pending delivery.
         */
        private val runOnceId = "runOnce${id}${Random.nextUInt()}"

        val removalSubscribers = mutableListOf<RemovalSubscriber>()
        val changeSubscribers = mutableListOf<ChangeSubscriber>()

        /**
         * Property names changed since the last delivery; clean() adds to it and the delivery
         * empties it.
         */
        var unreportedChanges = setOf<String>()

        /**
         * Runs on the loop, and a subscriber id already present just gets the new callback. On a
         * node that is not paused, the callback is sent all property names on the next clean loop;
         * the first subscriber also records the current property hashes, so only later edits count
         * as changes. On a paused node the first subscriber instead seeds random property hashes,
         * so every property reports as changed once the pause ends.
         */
        fun addChangeSubscriber(subscriberId: String, callback: (List<String>) -> Unit) {
            Core.configurationCore.runOnLoop {
                val subscriber = changeSubscribers.firstOrNull { subscriberId == it.subscriberId }
                if (subscriber != null) {
                    subscriber.callback = callback
                } else {
                    addChangeSubscriber(ChangeSubscriber(subscriberId, callback))
                }
                if (Core.configurationCore.pauseList.contains(id)){
                    if (hash == initialHash) {
                        initializeChildHashes()
                    }
                    Core.configurationCore.nodesWithChanges.add(id)
                } else {
                    // Renew hash values so no change report is triggered falsely
                    if (hash == initialHash) {
                        recordChildHashes()
                    }
                    // Report node for configuration change
                    val keys = configurationHashes.keys.toList()
                    Core.configurationCore.runOnNextCleanLoop { callback(keys) }
                }
            }
        }

        /**
         * Used when parked subscribers come back: adds the subscriber without the loop hop or the
         * first report, and marks the node as having subscribers.
         */
        internal fun addChangeSubscriber(subscriber: ChangeSubscriber) {
            changeSubscribers.add(subscriber)
            Core.configurationCore.nodesWithSubscribers.add(id)
        }

        /**
         * Appended directly on the calling thread, unlike change subscribers.
         */
        fun addRemovalSubscriber(subscriberId: String, callback: () -> Unit) {
            removalSubscribers.add(RemovalSubscriber(subscriberId, callback))
        }

        internal fun addRemovalSubscriber(subscriber: RemovalSubscriber) {
            removalSubscribers.add(subscriber)
        }

        fun unsubscribeChange(subscriberId: String) {
            Core.configurationCore.runOnLoop {
                changeSubscribers.removeAll { it.subscriberId == subscriberId }
                if (changeSubscribers.size == 0) {
                    // clean() will not reset the hash when there are no subscribers
                    Core.configurationCore.nodesWithSubscribers.remove(id)
                    // force loading full node configuration when the next subscriber is added
                    hash = initialHash
                }
            }
        }

        fun unsubscribeRemoval(subscriberId: String) {
            removalSubscribers.removeAll { it.subscriberId == subscriberId }
        }

        /**
         * Returns false only while paused, which leaves the node queued. Otherwise it hashes the
         * node and, if the hash moved, adds the changed property names to unreportedChanges and
         * schedules one delivery for this node instance. The delivery does nothing if an earlier
         * one has already emptied the set.
         */
        fun clean(): Boolean {
            // No subscribers, no need to compute a new hash
            if (changeSubscribers.size == 0) {
                return true
            }
            if (Core.configurationCore.pauseList.contains(id)){
                return false
            }
            // calculateHash also refreshes _hash on the node's maps, which listChanges reads right
            // after.
            val newHash = calculateHash()
            if (hash != newHash) {
                // collect changes that has not been reported so far
                unreportedChanges +=  listChanges()

                // Report changes soon but not in this clean loop
                Core.configurationCore.runOnceOnNextCleanLoop(runOnceId) {
                    if (unreportedChanges.isNotEmpty()) {
                        val changeSubscribersCopy = changeSubscribers.toList()
                        val changesCopy = unreportedChanges.toList()
                        // Reset the list before calling subscribers to cope with a configuration change in the subscriber callback
                        unreportedChanges = emptySet()
                        for (subscriber in changeSubscribersCopy) {
                            subscriber.callback(changesCopy)
                        }
                    }
                }

                // update hash values for next change cycle
                recordChildHashes()
                hash = newHash
            }
            return true
        }

        /**
         * Compares each top-level property with its recorded hash: maps use the _hash just written
         * by calculateHash, and other values are hashed again. Properties without a recorded hash
         * count as changed, those holding the UNDEFINED marker are skipped, and properties that
         * have disappeared are not listed.
         */
        private fun listChanges(): List<String> {
            val changes = mutableListOf<String>()
            Core.configurationCore.mutableConfigurationWithId(id)?.let { node ->
                Core.configurationCore.getOptionProperties(node).forEach { key ->
                    Core.configurationCore.getOptionProperty(key, node)?.let { value ->
                        if (value != "__UNDEFINED__") {
                            val storedHash = configurationHashes[key]
                            if (storedHash != null) {
                                val valueHash = if (value is MutableMap<*, *>) {
                                    value["_hash"] as Int
                                } else {
                                    Core.configurationCore.calculateHashForNode(value)
                                }
                                if (storedHash != valueHash) {
                                    changes.add(key)
                                }
                            } else {
                                changes.add(key)
                            }
                        }
                    }
                }
            }
            return changes.toList()
        }

        /**
         * Gives -1 for a node that is gone, which clean() then compares like any other hash.
         */
        private fun calculateHash(): Int {
            val node = Core.configurationCore.mutableConfigurationWithId(id)
            if (node != null) {
                return Core.configurationCore.calculateHashForNode(node)
            } else {
                Core.errorLog("ConfigurationCore SubscribableNode calculateHash called on missing node: $id")
            }
            return -1;
        }

        /**
         * Prefers the _hash already stored on a map and hashes other values; null values are
         * logged and skipped.
         */
        private fun recordChildHashes() {
            configurationHashes.clear()
            val node = Core.configurationCore.mutableConfigurationWithId(id)
            if (node != null) {
                Core.configurationCore.getOptionProperties(node).forEach { key ->
                    val value = Core.configurationCore.getOptionProperty(key, node)
                    if (value != null){
                        val hash = if (value is MutableMap<*, *> && value["_hash"] is Int) {
                            value["_hash"] as Int
                        } else {
                            Core.configurationCore.calculateHashForNode(value)
                        }
                        configurationHashes[key] = hash
                    } else {
                        Core.log("***** node: $id has null value for: $key")
                    }
                }
            }
        }

        private fun initializeChildHashes() {
            val node = Core.configurationCore.mutableConfigurationWithId(id)
            if (node != null) {
                Core.configurationCore.getOptionProperties(node).forEach { key ->
                    val value = Core.configurationCore.getOptionProperty(key, node)
                    if (value != null){
                        configurationHashes[key] = Random.nextInt()
                    }
                }
            }
        }

        /**
         * Nearest first; empty for nodes outside the Configuration subtree.
         */
        fun getAncestors(): List<String> = configuration["_ancestors"] as List<String>? ?: listOf()
    }
}


/**
 * True only for a String with at least one character that is not whitespace.
 */
internal val Any?.isStringAndNotBlank: Boolean
    get() {
        return this is String && this.isNotBlank()
    }

//region Extensions

internal fun MutableMap<String, Any?>.containsProperty(mapProperty: String, optionProperty: String): Boolean {
    // True when the value at mapProperty is a MutableMap whose keys include optionProperty
    // exactly, options and all; any other value gives false.
    return (get(mapProperty) as? MutableMap<String, Any?>)?.let {
        optionProperty in it.keys
    } ?: run {
        false
    }
}

//endregion
