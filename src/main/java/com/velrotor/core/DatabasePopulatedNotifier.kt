package com.velrotor.core

/**
 * Reports database population to each listener as a general list change.
 */
private object DatabasePopulatedNotifier : Function1<PublicationCore.ChangeListener, Unit> {
    override fun invoke(changeListener: PublicationCore.ChangeListener) = changeListener.listChanged()
}
