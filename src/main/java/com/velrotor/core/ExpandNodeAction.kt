package com.velrotor.core

internal class ExpandNodeAction(private val nodeId: String, private val ifExpanded: () -> Unit, private val expander: () -> Unit) : () -> Unit {
    override fun invoke() {
        // the internal state of the node records whether it has already been expanded
        Core.configurationCore.getInternalStateForId(nodeId)?.let { configuration ->
            if (configuration["expanded"] as? Boolean == true) {
                ifExpanded()
            } else {
                // Recorded before expander runs, so a second call takes the ifExpanded branch
                // instead of expanding again. A node with no internal state does nothing.
                configuration["expanded"] = true
                Core.configurationCore.setInternalStateForId(nodeId, configuration)
                expander()
            }
        }
    }
}
