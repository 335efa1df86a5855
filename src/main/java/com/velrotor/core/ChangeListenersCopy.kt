/*
 * Returns a new read-only set with the same change listeners, unaffected by later changes to the
 * given set.
 */
package com.velrotor.core

internal object ChangeListenersCopy : (Set<PublicationCore.ChangeListener>) -> Set<PublicationCore.ChangeListener> {
    override fun invoke(withLockedChangeListeners: Set<PublicationCore.ChangeListener>): Set<PublicationCore.ChangeListener> {
        return withLockedChangeListeners.toSet()
    }
}
