package com.velrotor.core

import kotlin.random.Random

class ApplicationCoreObserver {
    data class ObserverState(val nodeId: String, var lastObservedHash: Int)
    private val observers = mutableMapOf<String, ObserverState>() //Observers currently listening to events

    /**
     * Can be used to make a broad subscription to all appearances in an array
     * (which we by default should always use subscribeToChildChanges on as a flag
     * to also update any dependencies).
     */
    fun observeWithMatch(observerId: String, path: String, matches: List<String>, observer: (String?) -> Unit) {
        // nearest configured node, searching from the end of the path
        val nodeId = path.split('.').reversed().firstOrNull{ Core.configurationCore.configurationWithId(it) != null }

        if (nodeId != null) {
            observers[observerId] = ObserverState(nodeId, Random.nextInt())
            Core.configurationCore.subscribeToChildChanges(nodeId, observerId) {
                val localValue = Core.configurationCore.valueAtPath(path)

                if (localValue != null) {
                    val observerState = observers[observerId]
                    val newHash = localValue.hashCode()
                    if (observerState != null && newHash != observerState.lastObservedHash) {
                        observerState.lastObservedHash = newHash
                        // A value that matches none is passed on as null.
                        observer(performMatching(matches, localValue))
                    }
                } else {
                    val observerState = observers[observerId]
                    if (observerState != null && observerState.lastObservedHash != 0) {
                        observerState.lastObservedHash = 0
                        // Without a "null" or "!any" match the value matches none: null.
                        observer(listOf("null", "!any").firstOrNull { matches.contains(it) })
                    }
                }
            }

            Core.configurationCore.subscribeToRemoval(nodeId, observerId) {
                unobserve(observerId)
            }
        } else {
            Core.log("**** ApplicationCoreObserver WARNING unable to add observer for ${path}")
        }
    }

    fun performMatching(matches: List<String>, value: Any): String? {
        // any matches everything except null. null must be matched explicitly, and so must
        // "!any", which only an absent value matches.
        if (matches.contains("any")) {
            return "any"
        } else {
            for (match in matches) {
                // only matching on exact values is supported
                val matchSubstrings = match.split(':')
                if (matchSubstrings.size == 2) {
                    val isMatch: Boolean
                    if (value is Long) {
                        val longValue = matchSubstrings[1].toLong()
                        isMatch = longValue == value
                    } else if (value is Int) {
                        val intValue = matchSubstrings[1].toInt()
                        isMatch = intValue == value
                    } else if (value is Boolean) {
                        val boolValue = matchSubstrings[1].toBoolean()
                        isMatch = boolValue == value
                    } else {
                        isMatch = matchSubstrings[1] == value.toString()
                    }
                    if (match[0] != '!' && isMatch) { // caller want a match, and found one
                        return match
                    } else if (match[0] == '!' && !isMatch) { // caller does not want a match, and did not get one
                        return match
                    }
                }
            }
        }
        return null
    }

    fun unobserve(observerId: String) {
        observers.remove(observerId)?.let {
            Core.configurationCore.unsubscribeToChildChanges(it.nodeId, observerId)
            Core.configurationCore.unsubscribeToRemoval(it.nodeId, observerId)
        }
    }
}
