/*
 * Dispatches statistics events to registered trackers. Each tracker gets only the events whose
 * "vl_event" value is in its subscription list.
 */
package com.velrotor.core

class StatisticsCore {

    private val trackerStackAndSubscriptions: MutableMap<StatisticsCoreInterface, List<String>> = mutableMapOf()

    /**
     * Registering a tracker again replaces its earlier subscription list.
     */
    fun addTrackerToStackAndSubscribeToEvents(tracker: StatisticsCoreInterface, subscribedEvents: List<String>) {
        trackerStackAndSubscriptions[tracker] = subscribedEvents
    }

    fun removeTrackerFromStack(tracker: StatisticsCoreInterface) {
        trackerStackAndSubscriptions.remove(tracker)
    }

    fun event(eventMap: Map<String, Any?>) {
        trackerStackAndSubscriptions.entries.forEach {
            // A map without "vl_event" reaches no tracker unless a list contains null.
            if (it.value.contains(eventMap["vl_event"])) {
                it.key.event(eventMap)
            }
        }
    }
}
