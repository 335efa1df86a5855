/*
 * Predicate that accepts a change subscriber only when its subscriberId exactly equals the stored
 * id.
 */
package com.velrotor.core

class ChangeSubscriberIdMatcher(private val subscriberId: String) : (ConfigurationCore.SubscribableNode.ChangeSubscriber) -> Boolean {

    override fun invoke(it: ConfigurationCore.SubscribableNode.ChangeSubscriber): Boolean {
        return it.subscriberId == subscriberId
    }

}
