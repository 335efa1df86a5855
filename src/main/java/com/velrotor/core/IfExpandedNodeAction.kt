/*
 * Runs ifExpanded only when the node's internal state has expanded set to Boolean true. A node
 * without internal state does nothing.
 */
package com.velrotor.core

internal class IfExpandedNodeAction(private val nodeId: String, private val ifExpanded: () -> Unit) : () -> Unit {
    override fun invoke() {
        Core.configurationCore.getInternalStateForId(nodeId)?.let {
            if (it["expanded"] as? Boolean == true) {
                ifExpanded()
            }
        }
    }
}
