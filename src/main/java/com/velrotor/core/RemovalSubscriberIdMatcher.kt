/*
 * Predicate that matches a removal subscriber whose subscriberId equals the given id; its internal
 * visibility keeps it usable only within this module.
 */
package com.velrotor.core

internal class RemovalSubscriberIdMatcher(private val subscriberId: String) : (ConfigurationCore.SubscribableNode.RemovalSubscriber) -> Boolean {

    override fun invoke(it: ConfigurationCore.SubscribableNode.RemovalSubscriber): Boolean {
        return it.subscriberId == subscriberId
    }
}
