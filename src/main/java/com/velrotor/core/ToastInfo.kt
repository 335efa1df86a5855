/*
 * Builds a toast description whose text lives in a single-state navigation destination, together
 * with its scope, kind, duration, priority and target container. The secondary constructor packs
 * title, icon and optional description into that destination, and the copy helpers rebuild it with
 * one field replaced.
 */
package com.velrotor.core

import com.velrotor.core.util.filterNotNullValues

data class ToastInfo constructor(
    val destination: Navigation.Destination,
    val toastType: ToastType = ToastType.LOCAL,
    val toastInfoType: ToastInfoType = ToastInfoType.INFO,
    val duration: Int = -1,
    val priority: Int = 0,
    val containerId: String? = Core.applicationCore.activeContainerId()
) {

    constructor(
        title: String,
        description: String? = null,
        iconId: String? = null,
        toastType: ToastType = ToastType.LOCAL,
        toastInfoType: ToastInfoType = ToastInfoType.INFO,
        duration: Int = -1,
        priority: Int = 0,
        containerId: String? = Core.applicationCore.activeContainerId()
    ) : this(
        wrapParamsInDestination(title, iconId, description),
        toastType,
        toastInfoType,
        duration,
        priority,
        containerId
    )

    /**
     * Declared in the body, so it is left out of equals, hashCode and copy, and every copy gets a
     * fresh timestamp when it is constructed.
     */
    val timestamp = DateHelper.epoch()

    fun copyWithNewTitle(title: String): ToastInfo {
        // Only the first state survives the copy, so any later states are dropped, and an empty
        // state list makes first() throw NoSuchElementException.
        val newState = destination.states.first().copy(text = title)
        return copy(destination = destination.copy(states = mutableListOf(newState)))
    }

    fun copyWithNewDescription(description: String): ToastInfo {
        val oldState = destination.states.first()
        val stateExtrasWithUpdatedDescription = oldState.extras.toMutableMap().also {
            // Adds or overwrites only the description entry, and the other extras are carried
            // over.
            it[DESCRIPTION_KEY] = description
        }
        val newState = oldState.copy(extras = stateExtrasWithUpdatedDescription)
        return copy(destination = destination.copy(states = mutableListOf(newState)))
    }

    companion object {
        const val DESCRIPTION_KEY = "description"

        /**
         * Builds a destination with an empty first argument and one DEFAULT state that carries the
         * title and icon, with the description placed in the extras under DESCRIPTION_KEY.
         */
        private fun wrapParamsInDestination(
            title: String,
            iconId: String?,
            description: String?
        ) = Navigation.Destination(
            "",
            null,
            mutableListOf(
                Navigation.State(
                    Navigation.StateType.DEFAULT,
                    title,
                    iconId,
                    null,
                    null,
                    mapOf(
                        DESCRIPTION_KEY to description
                    ).filterNotNullValues()
                )
            )
        )
    }
}
