/*
 * Adds the held change listener to the given mutable set and returns true only if it was not
 * already there.
 */
package com.velrotor.core

internal class RegisterChangeListenerAction(private val changeListener: PublicationCore.ChangeListener) :
    (MutableSet<PublicationCore.ChangeListener>) -> Boolean {
    override fun invoke(withLockedChangeListeners: MutableSet<PublicationCore.ChangeListener>): Boolean {
        return withLockedChangeListeners.add(changeListener)
    }
}
