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

class ConfigurationCore {

    private var activeConfigurationName: String? = null
    private var configurationDirty = false
    private var dataSourceDirty = false
    private var dataVerseDirty = false
    private var dataVerseTargetsDirty = false
    private var delaySinceLastUpdate: Long = 0
    private var stopCommand: (() -> Unit)? = null
    private var runLoopScope: CoroutineScope? = null
    private var unresolvedCount = 0
    private var runLoopDelay = 150L


    private val embedsHelper = ConfigurationCoreEmbedsHelper(this)

    private var pauseRunLoop = false

    // STATE
    private var configuration = mutableMapOf<String, Any?>()
    private var staticConfiguration: Map<String, Any?> = mapOf()

    private val subscribableNodes = mutableMapOf<String, SubscribableNode>()
    private val nodesWithSubscribers = mutableSetOf<String>()
    private val templateNodeMap = mutableMapOf<String, Any?>()
    private val mutableNodeMap = mutableMapOf<String, MutableMap<String, Any?>>()
    private val pauseList = mutableSetOf<String>()
    private val nodesWithChanges = mutableSetOf<String>()

    private var pollCommandQueue = mutableMapOf<String, Poller>()
    private val deferredLookup = mutableListOf<DeferredLookup>()
    private val partlyResolved = mutableListOf<PartlyResolved>()
    private val pendingDataSources = mutableListOf<PendingDataSource>()
    private val storedChangeSubscribers = mutableMapOf<String, MutableList<SubscribableNode.ChangeSubscriber>>()
    private val storedRemovalSubscribers = mutableMapOf<String, MutableList<SubscribableNode.RemovalSubscriber>>()

    private val running = "Configurations/running"

    fun addPartlyResolved(targetNode: String, targetProperty: String, action: String, input: String) {
        // Only one pending entry per node and property; a later action or input for the same pair
        // is ignored while the first is queued.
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
    fun resolvePartlyResolved() {
        if (partlyResolved.isNotEmpty()) {
            // Works on a snapshot and clears the list first, so entries queued again during this
            // pass wait for the next pass instead of changing the list being iterated.
            val toResolve = partlyResolved.toList()
            partlyResolved.clear()
            toResolve.forEach {
                val (targetNode, targetProperty, action, input) = it
                // Entries whose target node does not exist are dropped, not requeued.
                mutableNodeMap[targetNode]?.let { target ->
                    this.embedsHelper.handleEmbed(targetProperty, action, input, target)
                    embedsHelper.parseSourceProperty(target, target)
                }
            }
            // Only reported occasionally, as unresolved entries are retried on every pass
            if (partlyResolved.isNotEmpty() && Random.nextInt(0, 100) == 50) {
                errorLog("ConfigurationCore unable to resolve all in queue: $partlyResolved")
            }
        }
    }


    fun revertToLastValidConfiguration(doneLoading: (Boolean) -> Unit) {
        errorLog("ConfigurationCore: revertToLastValidConfiguration() attempting to revert to working configurations")

        if (platform.fileExists("Configurations/last_known_running")) {
            if (this.loadFromString(platform.loadString("Configurations/last_known_running")!!)) {
                pauseRunLoop = false
                if (runLoopStopped) startCoreLoop()
                errorLog("ConfigurationCore: Reverted to previous configuration")
                // On success the caller is told only once the loop is idle; on failure doneLoading
                // runs at once with false.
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

    private var runLoopStopped = true
    private var executingWorker: String = ""
    private var filterItems: List<String> = emptyList()

    fun loadConfiguration(url: String, doneLoading: (Boolean) -> Unit) {

        val options = HttpCore.HttpParameters(
            mapOf(
                "cache-policy" to "default",
                "priority" to "high",
                "timeout" to 5
            )
        )

        if (platform.fileExists(this.running)) {
            val content = platform.loadString(this.running)
            errorLog("Detected failed prior attempt to run: ${content}")
        }

        // Stays paused if both the download and the revert fail.
        pauseRunLoop = true

        // Statuses other than DONE and FAILED are ignored; doneLoading runs only on those two.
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

    fun loadFromString(content: String): Boolean {
        // Everything from the previous configuration is cleared before parsing, so a parse failure
        // leaves the core empty, not on the old configuration.
        resetConfigurationCore()

        dataVerseCore.removeAllSourcesAndTargets()
        val configuration = platform.parseJSON(content)
        if (configuration != null) {
            // A missing name is logged but the load still continues under "unknown".
            val configuration_name = configuration["name"] as String? ?: "unknown"
            if (configuration_name == "unknown") {
                errorLog("ConfigurationCore: configuration is missing name")
            }
            val configuration_version = configuration["version"] as Long? ?: 10000L
            activeConfigurationName = configuration_name
            // Marker such as "news-3" (version 10000 when missing); it stays on disk until
            // acknowledgeConfigurationIsRunning, so a leftover file on the next load means an
            // earlier run never acknowledged.
            platform.saveString(this.running, "$configuration_name-$configuration_version")

            // Templates must be registered before the copies below resolve them.
            populateTemplateNodeMap(configuration)
            staticConfiguration = copyMapAndResolveTemplates(configuration)
            this.configuration = createInMemoryConfiguration(configuration)

            createNewRunLoopHead()
            createNewIdleRunLoopHead()
            createNewExecuteOnCleanHead()

            // Persistent state is merged after the in-memory configuration and run loop heads
            // exist; lookups queued while building are resolved only after that.
            mergePersistentState()

            resolveDeferredLookup()
            resolvePartlyResolved()
            // Dirty flags are set last, so the run loop handles the new configuration only once it
            // is complete.
            dataSourceDirty = true
            dataVerseDirty = true
            configurationDirty = true
            return true
        } else {

            return false
        }

    }


    fun acknowledgeConfigurationIsRunning() {
        log("AcknowledgeConfigurationIsRunning: $activeConfigurationName")
        platform.delete(this.running)
        // Stores the template-resolved static configuration, not the in-memory one with runtime
        // changes; revertToLastValidConfiguration reloads this file.
        platform.saveString("Configurations/last_known_running", toJSON(staticConfiguration))
    }

    fun addDeferredLookup(targetNode: String, targetProperty: String, sourceNode: String, sourceProperty: String) {
        deferredLookup.add(DeferredLookup(targetNode, targetProperty, sourceNode, sourceProperty))
    }

    fun resolveDeferredLookup() {
        if (deferredLookup.isNotEmpty()) {
            // Matches are removed after the loop so the list is not changed while being iterated;
            // unmatched entries stay and are retried and logged on every call.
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

    private var commandLock = Mutex(locked = false)

    /**
     * Each queue is a list of batches; the head is the batch currently being filled.
     */
    private var commandQueue = mutableListOf<MutableList<() -> Unit>>()
    private var commandQueueHead = mutableListOf<() -> Unit>()

    private var idleCommandQueue = mutableListOf<MutableList<() -> Unit>>()
    private var idleCommandQueueHead = mutableListOf<() -> Unit>()
    private var executeOnCleanQueue = mutableListOf<MutableMap<String, Pair< Int, () -> Unit>>>()
    private var executeOnCleanQueueHead = mutableMapOf<String, Pair< Int, () -> Unit>>()
    private var executeGeneration = 0
}
