package com.velrotor.core

class StatisticsEngagementTimer {
    companion object {

        /**
         * Keyed by timer id and shared by all callers. An entry stays until its timer is closed.
         */
        private val activeTimers: MutableMap<String, StatisticsContext> = mutableMapOf()
        /**
         * Milliseconds. A timer must run longer than this before it is reported.
         */
        private const val TRACKING_DELAY = 2000

        fun openTimer(id: String, statisticsContext: StatisticsContext) {
            // The first open wins and keeps its start time. Reopening a running id does nothing.
            if (activeTimers[id] == null)
            // If timer is already running, don't re-open
                activeTimers[id] = statisticsContext
        }

        /**
         * Close a timer
         * @param id ID matching the one used on Open
         * @param endTime our end time stamp
         * @param eventType indicating which event type we should use
         */
        fun closeTimer(id: String, endTime: Long, eventType: String) {
            activeTimers[id]?.let { context ->
                val startTime = context.startTime

                // Removed before the length check, so short timers are also dropped. Unknown ids
                // do nothing.
                activeTimers.remove(id)

                val duration = endTime - startTime

                if (duration > TRACKING_DELAY) { // 2 seconds - make sure we use at least TRACKING_DELAY sec and max ENGAGEMENT_TIMEOUT
                    val data = mutableMapOf<String, Any?>()
                    data[StatisticsCoreInterface.VL_EVENT] = eventType

                    // For example, 300000 ms reports "120000", and 1500 ms reports nothing.
                    data[StatisticsCoreInterface.VL_VALUE_DURATION] =
                        if (duration > StatisticsCoreInterface.ENGAGEMENT_TIMEOUT) StatisticsCoreInterface.ENGAGEMENT_TIMEOUT.toString() else duration.toString()

                    // Copied last, so a context key with the same name replaces the event type or
                    // duration.
                    context.contextMap.forEach { (key, value) ->
                        data[key] = value
                    }

                    Core.statisticsCore.event(data)

                }
            }
        }

        /**
         * For example, title "A", catalog 7 and page 3 give "Spread_A_7_3".
         */
        fun getSpreadTimerId(title: String, catalogId: Long, page: Int) = "Spread_${title}_${catalogId}_${page}"
        fun getArticleTimerId(articleKey: String) = "Article_${articleKey}"
    }
}
