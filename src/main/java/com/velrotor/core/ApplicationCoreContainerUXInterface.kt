package com.velrotor.core

/**
 * Theme and configuration ownership pass to the container through applyTheme and
 * attachContainerConfiguration. detachContainerConfiguration is final, called only when the
 * container is removed for good. Drawable node messages reach the container only after attached.
 */
interface ApplicationCoreContainerUXInterface {

    /**
     * Return a list of properties or a glob of properties that represent all the properties that
     * is relevant for theming
     */
    fun themeProperties() : List<String>

    /**
     * Called by a container (to transfer ownership of themes) when the library needs to notify that it is ready.
     * This is called from MainThread.
     */
    fun applyTheme()

    /**
     * Called by container when it requires the library to navigate to a specific position
     */
    fun navigateToPath(localPath: String)

    /**
     * Called by a container. Indicates that the library needs to expand the given part of a configuration property
     */
    fun newPagesConfiguration(nodeIds: String)

    /**
     * Called by a container (to transfer ownership of the container-configuration) when the library needs to notify that it is ready.
     */
    fun attachContainerConfiguration(onAttached: () -> Unit)

    /**
     * Called by a container (to transfer ownership of the container-configuration) when the container will be removed forever
     */
    fun detachContainerConfiguration()

    /**
     * Called from MainThread.
     * The UXInterface is now the recipient of messages in
     * drawableNodes
     */
    fun attached()

}
