/*
 * Public predicate that matches a removal subscriber by exact subscriberId equality and returns
 * false for any other id.
 */
package com.velrotor.core

class ToRemovalSubscriberIdMatcher(private val subscriberId: String) : (ConfigurationCore.SubscribableNode.RemovalSubscriber) -> Boolean {

    override fun invoke(it: ConfigurationCore.SubscribableNode.RemovalSubscriber): Boolean {
        return it.subscriberId == subscriberId
    }
}
