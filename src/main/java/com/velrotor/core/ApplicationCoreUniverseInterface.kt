package com.velrotor.core

interface ApplicationCoreUniverseInterface {
    // called by the application viewer core to indicate universeIds to open
    fun ready(universeIds: List<String>)

    // called by the application viewer core to have the container created
    fun createContainer(id : String, onAttached : () -> Unit)

    // called by the application viewer core to have an existing container validate it's existence
    fun validateContainer(result : (Boolean) -> Unit)

    // called by the application viewer core to indicate that the application core is handling the navigation for the application container. Do this before calling navigateToCompletedAt
    fun willNavigate()

    // called by the application viewer core to have the application container handle the close. Do this after calling navigateToCompletedAt.
    fun closeContainer()

    // called by the application viewer core to have a universe open
    fun openUniverse(id : String)

    // called by the application viewer core to have a universe closed
    fun closeUniverse()

    // set by the application viewer core to the configuration of a container it has just created
    var containerConfig: Map<String, Any?>?

    // called by the application viewer core to have a container open
    // 1 - currentRenderTxt()
    // 2 - openContainer at the given path. Should return when the container has animated in completely
    // 3 - containerNavigateToPath as many times as required for user-experience
    // 4 - willNavigate() (You do this as the containerNavigateToPath calls done above may indicate navigateToCompletedAt)
    // 5 - navigateToCompletedAt()
    // 6 - closeContainer
    fun openContainer(localPath: String)

    // called by the application viewer core to have the container navigate to where it needs to go to match a set of universeIds.
    fun containerNavigateToPath(localPath: String)

    // called by the application viewer core to inform that we successfully recovered from a failed launch
    fun failedToLaunch()

    // called by the application viewer core to abort the container
    fun abortContainer()

    // called by the application viewer core to have the application core remove this universe from the RENDERING universes stack and referenced navigations.
    fun removeFromStack()

    // called by application core to indicate that the navigation has been completed. Assign with thoughtfulness as is used for determining when we are in a steady state during navigation.
    fun navigateToCompletedAt(path: String)

    // called by the application viewer core to inform of dynamic state changes that are interesting to the parent core
    fun handleViewerFunction(function: String, parameters: Map<String, String>)

    // called by the application viewer core to inform of dynamic state changes that are interesting to debugging code
    fun handleDebugFunction(function: String, parameters: Map<String, String>)

    // called by the application viewer core to inform of dynamic state changes that are interesting to the universe
    fun handleApplicationFunction(function: String, parameters: Map<String, String>)
}
