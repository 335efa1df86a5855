package com.velrotor.core

interface ApplicationCoreViewerInterface {
    // called by the application viewer core to indicate that the application core is handling the navigation for the application container. Do this before calling navigateToCompletedAt
    fun willNavigate()

    // called by the application viewer core to have the application core remove this universe from the RENDERING universes stack and referenced navigations.
    fun removeFromStack()

    // called by the application viewer core to inform of dynamic state changes that are interesting to the parent core
    fun handleViewerFunction(function: String, parameters: Map<String, String>)
}
