/*
 * Holds a context map and start time for statistics. The companion keeps one shared access type
 * and writes it both to configuration and to persistent state.
 */
package com.velrotor.core

class StatisticsContext(
        var contextMap: Map<String, Any?>,
        var startTime: Long = 0) {

    companion object {
        var sAuthenticationUserdataAccessType: String? = null

        fun writePersistentStatisticsContext() {
            Core.configurationCore.updateConfigurationAtId("StatisticsContext", mapOf("sAuthenticationUserdataAccessType" to sAuthenticationUserdataAccessType) as Map<String, Any>)
            Core.configurationCore.setPersistentState("StatisticsContext", "sAuthenticationUserdataAccessType", sAuthenticationUserdataAccessType.toString())
        }
    }
}
