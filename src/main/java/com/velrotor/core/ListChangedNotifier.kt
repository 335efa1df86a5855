/*
 * Calls listChanged on whichever change listener it is applied to.
 */
package com.velrotor.core

private object ListChangedNotifier : (PublicationCore.ChangeListener) -> Unit {
    override fun invoke(listener: PublicationCore.ChangeListener) {
        listener.listChanged()
    }

}
