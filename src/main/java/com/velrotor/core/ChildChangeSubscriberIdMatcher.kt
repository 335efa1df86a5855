/*
 * Predicate that matches a change subscriber whose subscriberId equals the given id, compared with
 * ==, and rejects every other subscriber.
 */
package com.velrotor.core

class ChildChangeSubscriberIdMatcher(private val subscriberId: String) : (ConfigurationCore.SubscribableNode.ChangeSubscriber) -> Boolean {

    override fun invoke(it: ConfigurationCore.SubscribableNode.ChangeSubscriber): Boolean {
        return it.subscriberId == subscriberId
    }
}
