/*
 * Removes the held change listener from the given mutable set and returns true only if it had been
 * there.
 */
package com.velrotor.core

internal class UnregisterChangeListenerAction(private val changeListener: PublicationCore.ChangeListener) :
    (MutableSet<PublicationCore.ChangeListener>) -> Boolean {
    override fun invoke(withLockedChangeListeners: MutableSet<PublicationCore.ChangeListener>): Boolean {
        return withLockedChangeListeners.remove(changeListener)
    }

}
