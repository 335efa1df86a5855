/*
 * Removes every change listener from the given mutable set, leaving it empty.
 */
package com.velrotor.core

internal object ClearChangeListeners : (MutableSet<PublicationCore.ChangeListener>) -> Unit {
    override fun invoke(withLockedChangeListeners: MutableSet<PublicationCore.ChangeListener>) {
        withLockedChangeListeners.clear()
    }
}
