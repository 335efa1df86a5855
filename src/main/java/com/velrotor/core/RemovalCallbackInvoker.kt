/*
 * Action that runs the stored removal subscriber's own callback each time it is invoked, delaying
 * the call until then.
 */
package com.velrotor.core

class RemovalCallbackInvoker(private val subscriber: ConfigurationCore.SubscribableNode.RemovalSubscriber) : () -> Unit {

    override fun invoke() {
        subscriber.callback()
    }

}
