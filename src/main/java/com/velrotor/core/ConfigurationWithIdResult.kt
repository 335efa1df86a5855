/*
 * Deferred lookup: each invoke reads the node's configuration by id at that moment and hands the
 * result to the callback.
 */
package com.velrotor.core

class ConfigurationWithIdResult(private val result: (Map<String, Any?>?) -> Unit, private val core: ConfigurationCore, private val nodeId: String) : () -> Unit {

    override fun invoke() {
        result(core.configurationWithId(nodeId))
    }

}
