/*
 * Once started, pushes a random integer from 0 to 999 through updateData every delay seconds on a
 * background coroutine, for a set number of ticks. pause cancels it, and resume restarts the full
 * count.
 */
package com.velrotor.hybrid

import com.velrotor.core.Core
import com.velrotor.core.NativeProvider

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RandomDataProvider() : NativeProvider()  {
    private val scope = CoroutineScope(Dispatchers.Default)
    var job: Job? = null

    override fun start() {
        job?.cancel()
        job = null

        // Both parameters must be stored as Long, since an Int value throws ClassCastException on
        // the cast. Defaults are 5 ticks, 1 s apart.
        var ticks: Long = (parameters["ticks"] as Long?) ?: 5L

        val delay: Long = ((parameters["delay"]) as Long?) ?: 1L

        Core.platform.log("** RandomDataProvider: ticks: $ticks  with delay: $delay")
        job = scope.launch {
            while (ticks > 0) {
                Core.platform.log("** RandomDataProvider: tick: $ticks")
                delay(delay * 1000)
                updateData(Random.nextInt(0, 1000))
                ticks -= 1
            }
        }
    }
    override fun pause() {
        job?.cancel()
        job = null
    }

    override fun resume() {
        // A job that finished its ticks stays non-null, so resume restarts only after pause.
        if(job == null) {
            start()
        }
    }
}
