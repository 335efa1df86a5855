package com.velrotor.core

import kotlin.math.min
import kotlin.random.Random
import kotlin.random.nextUInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part 2 of 10 of the ConfigurationCore class. This part holds the
// background run loop that starts the core, which drains the queued commands and
// runs the dirty-flag checks, and the helpers that open a fresh queue head.
// Members of the class used here and declared in the other parts:
//   fun resolveDeferredLookup()
//   fun resolvePartlyResolved()
//   fun resolvePendingDataSources()
//   fun lookupNode(path: String): Any?
//   fun needsSubscriberPurge(): Boolean
//   fun purgeStoredSubscribers()
//   var configurationDirty: Boolean
//   var dataSourceDirty: Boolean
//   var dataVerseDirty: Boolean
//   var dataVerseTargetsDirty: Boolean
//   class Poller
//   class SubscribableNode
class ConfigurationCore {

    private val subscribableNodes: MutableMap<String, SubscribableNode> = mutableMapOf()
    private val nodesWithSubscribers: MutableSet<String> = mutableSetOf()
    private val nodesWithChanges: MutableSet<String> = mutableSetOf()
    private var executeOnCleanQueue: MutableList<MutableMap<String, Pair<Int, () -> Unit>>> =
        mutableListOf()
    private var executeOnCleanQueueHead = mutableMapOf<String, Pair<Int, () -> Unit>>()
    private var commandLock = Mutex()
    private var commandQueue: MutableList<MutableList<() -> Unit>> =
        mutableListOf()
    private var commandQueueHead = mutableListOf<() -> Unit>()
    private var idleCommandQueue: MutableList<MutableList<() -> Unit>> =
        mutableListOf()
    private var idleCommandQueueHead = mutableListOf<() -> Unit>()
    private var runLoopScope: CoroutineScope? = null
    private var runLoopStopped = true
    private var executingWorker = ""
    private var pollCommandQueue: MutableMap<String, Poller> = mutableMapOf()
    private var stopCommand: (() -> Unit)? = null
    private var runLoopDelay: Long = 150
    private var delaySinceLastUpdate: Long = 0
    private var pauseRunLoop = false

    fun startCoreLoop() {
        runLoopStopped = false
        runLoopScope = CoroutineScope(Dispatchers.Default)
        runLoopScope?.launch {
            while (true) {
                // The loop stops only when a stop is requested and both current heads are empty,
                // so queued work finishes before the stop callback runs.
                if (stopCommand != null && commandQueueHead.size <= 0 && executeOnCleanQueueHead.size <= 0) {
                    stopCommand?.invoke()
                    stopCommand = null
                    runLoopStopped = true
                    return@launch
                }
                if (stopCommand != null) {
                    Core.log("Stop command pending: empty queues: ${commandQueueHead.size} ${executeOnCleanQueueHead.size}")
                }

                // A pause holds the loop in 200 ms steps, but a pending stop breaks the pause so
                // the stop can proceed.
                while (pauseRunLoop && stopCommand == null) {
                    delay(200)
                }

                executingWorker =
                    Core.platform.currentThreadIdentifier()
                // This repeats until one pass leaves both flags false, so the rest of the pass
                // never sees half-imported sources.
                while (dataVerseDirty || dataSourceDirty) {
                    if (dataVerseDirty) {
                        dataVerseDirty = false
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

                if (configurationDirty) {
                    val pendingPublication = mutableListOf<String>()
                    // Only nodes that both changed and have subscribers are considered. Nodes
                    // whose clean() returns false stay in nodesWithChanges for the next pass, and
                    // all other changes are dropped.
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
                    configurationDirty = false
                }

                var listToExecute: List<() -> Unit> = listOf()
                // The queue is swapped under the lock, but the commands run outside it.
                commandLock.withLock {
                    createNewRunLoopHead()
                    // The head just created is never taken. For example, [A] becomes [A, B], A
                    // runs, and B stays as the head that collects new commands.
                    if (commandQueue.size > 1) {
                        listToExecute = commandQueue.removeFirst()
                    }
                }
                listToExecute.forEach {
                    it.invoke()
                }

                if (needsSubscriberPurge()) {
                    purgeStoredSubscribers()
                }

                if (!configurationDirty) {
                    if (dataVerseTargetsDirty) {
                        Core.dataVerseCore.removeDanglingSources()
                    }

                    var localExecuteOnCleanList = mutableListOf<Pair<Int, () -> Unit>>()
                    commandLock.withLock {
                        createNewExecuteOnCleanHead()
                        if (executeOnCleanQueue.size > 1) {
                            // The entries are ordered by their Int in ascending order. Keys are
                            // discarded, and entries with equal values keep their order.
                            localExecuteOnCleanList =
                                executeOnCleanQueue.removeFirst().toList()
                                    .map { it.second }
                                    .sortedWith(compareBy { it.first })
                                    .toMutableList()
                        }
                    }

                    // Running stops as soon as an entry makes the configuration dirty again.
                    while (localExecuteOnCleanList.isNotEmpty() && !configurationDirty) {
                        localExecuteOnCleanList.removeFirst().second.invoke()
                    }

                    // Requeue whatever was left once the configuration turned dirty again
                    if (localExecuteOnCleanList.isNotEmpty()) {
                        commandLock.withLock {
                            localExecuteOnCleanList.forEach {
                                val delayInSeconds = it.first
                                val lambda = it.second
                                // Requeued entries go into the current head under fresh random
                                // keys.
                                val key = "delayed${Random.nextUInt()}"
                                executeOnCleanQueueHead.put(
                                    key,
                                    Pair(delayInSeconds, lambda)
                                )
                            }
                        }
                    }
                }

                // The 10 ms value is not waited on here. A busy pass loops again at once, and the
                // next idle wait restarts from 15 ms.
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

                    // Each resolve step is skipped once the configuration is dirty, so the next
                    // pass publishes first.
                    if (!configurationDirty) {
                        resolvePendingDataSources()
                    }

                    if (!configurationDirty) {
                        resolveDeferredLookup()
                        resolvePartlyResolved()
                    }

                    if (!configurationDirty) {
                        // The idle wait grows by 5 ms per pass and is capped at 200 ms, e.g. 15,
                        // 20, … 200.
                        runLoopDelay = min(runLoopDelay + 5, 200L)
                        delaySinceLastUpdate += runLoopDelay

                        // Pollers are checked roughly every 2 s of idle waiting. Each is credited
                        // the whole accumulated amount, e.g. 2010, and 2000 is subtracted so the
                        // 10 ms remainder carries over.
                        if (delaySinceLastUpdate > 2000) {
                            commandLock.withLock {
                                pollCommandQueue.forEach {
                                    val poller = it.value
                                    poller.accumulatedDelay += delaySinceLastUpdate
                                    // A poller becomes due only when its accumulated delay
                                    // strictly exceeds its interval. The count then restarts from
                                    // zero.
                                    if (poller.accumulatedDelay > poller.interval) {
                                        poller.accumulatedDelay = 0

                                        // Each due poller runs in its own coroutine so a slow poll
                                        // does not hold the loop or the lock.
                                        CoroutineScope(Dispatchers.Default).launch {
                                            runPoller(poller)
                                        }
                                    }
                                }
                            }
                            delaySinceLastUpdate -= 2000
                        }

                        // The loop only sleeps on a clean idle pass.
                        delay(runLoopDelay)
                    }
                }
            }
        }
    }

    /**
     * The new empty list becomes the head, and the previous list stays in commandQueue to be
     * drained.
     */
    private fun createNewRunLoopHead() {
        val newHead = mutableListOf<() -> Unit>()
        commandQueue.add(newHead)
        commandQueueHead = newHead
    }

    private fun createNewIdleRunLoopHead() {
        val newHead = mutableListOf<() -> Unit>()
        idleCommandQueue.add(newHead)
        idleCommandQueueHead = newHead
    }

    private fun createNewExecuteOnCleanHead() {
        val newHead = mutableMapOf<String, Pair<Int, () -> Unit>>()
        executeOnCleanQueue.add(newHead)
        executeOnCleanQueueHead = newHead
    }
}
