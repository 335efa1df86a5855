package com.velrotor.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextUInt

class ConfigurationCore {
    /**
     * Functions to run on the loop.
     */
    private val commandQueueHead: MutableList<() -> Unit> = mutableListOf()

    /**
     * Runs [action] on the configuration thread once the current execution is done
     */
    fun runOnLoop(action: () -> Unit) {
        // Using a CoroutineScope to order the send even if we are running on a different thread
        //  than the main thread.
        CoroutineScope(Dispatchers.Unconfined).launch {
            // With Dispatchers.Unconfined the block starts on the calling thread and runs to the
            // add if the lock is free. If the lock is held, it resumes later on the thread that
            // releases it.
            commandLock.withLock {
                commandQueueHead.add(action)
            }
        }
    }

    /**
     * Functions to run once the configuration is clean, keyed by caller id and paired with
     * the generation they were queued in.
     */
    private val executeOnCleanQueueHead: MutableMap<String, Pair<Int, () -> Unit>> = mutableMapOf()

    /**
     * Counts the requests made through [runOnNextCleanLoop].
     */
    private var executeGeneration: Int = 0

    /**
     * Runs [execute] on the next loop where the configuration is clean.
     */
    fun runOnNextCleanLoop(execute: () -> Unit) {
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
        // A random id keeps unnamed requests from replacing each other, except on the rare chance
        // of a repeated value.
        val caller = callerId ?: Random.nextUInt().toString()
        // Incremented even when execute runs at once, so every request gets a new generation.
        executeGeneration++
        if (Core.platform.currentThreadIdentifier() == executingWorker) {
            if (!configurationDirty) {
                execute()
            } else {
                // A pending entry under the same caller is replaced, keeping only the newest
                // function.
                executeOnCleanQueueHead[caller] = Pair(executeGeneration, execute)
            }
        } else {
            // Capture the generation now, because a later call may increment executeGeneration
            // before the launched block runs.
            val generation = executeGeneration
            CoroutineScope(Dispatchers.Unconfined).launch {
                commandLock.withLock {
                    executeOnCleanQueueHead[caller] = Pair(generation, execute)
                }
            }
        }
    }

    /**
     * Functions to run on idle of the configuration thread.
     */
    private val idleCommandQueueHead: MutableList<() -> Unit> = mutableListOf()

    /**
     * Runs [action] on the configuration thread once all current commands and schedules are done
     */
    fun runOnIdle(action: () -> Unit) {
        // Using a CoroutineScope to order the send even if we are running on a different thread
        //  than the main thread.
        CoroutineScope(Dispatchers.Unconfined).launch {
            commandLock.withLock {
                idleCommandQueueHead.add(action)
            }
        }
    }

    /**
     * Named pollers.
     */
    private val pollCommandQueue = mutableMapOf<String, Poller>()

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
        // When runLoopScope is null, nothing is launched and the poller is not added.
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
            // Seconds become milliseconds. For example, interval 60 and delay 10 give 60000 and
            // 50000. A delay of 90 gives 0 instead of -30000.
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
        // When runLoopScope is null, the poller stays registered.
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

}
