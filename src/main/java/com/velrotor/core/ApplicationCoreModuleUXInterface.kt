package com.velrotor.core

/**
 * Sizes and margins are in points. In heightForWidth and widthForHeight results, negative values
 * are ignored and Core decides, while positive values are obeyed. widthForHeight is used only with
 * heightFit set to wrap_with_width. layoutSize reports a size only after setLayoutSize has set
 * one, and setLayoutSize may return a size other than the one offered. shown is expected only when
 * requiredContent or needsDisplay is true. requiredContent matters only inside StandardContainer
 * or TabbedContainer. Configuration ownership runs from attachModuleConfiguration until
 * detachModuleConfiguration, which is called only when the module is removed for good.
 */
interface ApplicationCoreModuleUXInterface {

    /**
     * Return the title of this module. Is used by the library to display the title of this module. If there is
     * more than one module displayed in the same module group the library will use this method to fetch the title
     * Modules can also return an empty string.
     */
    fun title(): String?

    /**
     * Return a list of properties or a glob of properties that represent all the properties that
     * is relevant for theming
     */
    fun themeProperties() : List<String>

    /**
     * Called by a module (to transfer ownership of themes) when the library needs to notify that it is ready.
     * This is called from MainThread.
     */
    fun applyTheme()

    /**
     * Called by a module (to transfer ownership of the module-configuration) when the library needs to notify that it is ready.
     */
    fun attachModuleConfiguration()

    /**
     * Called by a module (to transfer ownership of the module-configuration) when the module will be removed forever
     */
    fun detachModuleConfiguration()

    /**
     * Return a list of properties or a glob of properties that represent all the properties that
     * is relevant for translation
     */
    fun translatable(): List<String>

    /**
     * @return the actual height (in points) for this module
     */
    fun moduleHeight(): Int

    /**
     * @return the actual width (in points) available for this module
     */
    fun moduleWidth(): Int

    /**
     * @return the default height (in points) used if we do not know what to use
     */
    fun defaultHeight(): Int

    /**
     * @return the default width (in points) used if we do not know what to use
     */
    fun defaultWidth(): Int

    /**
     * @return the gap (in points) for the left of module
     */
    fun moduleLeftMargin(): Int

    /**
     * @return the gap (in points) for the right of module
     */
    fun moduleRightMargin(): Int

    /**
     * @return the gap (in points) for the top of module
     */
    fun moduleTopMargin(): Int

    /**
     * @return the gap (in points) for the bottom of module
     */
    fun moduleBottomMargin(): Int

    /**
     * calculate the optimal height for the module if the width is restricted to
     * ‘theWidth’. This provides an opportunity for the module to pick the optimum
     * size for a module given a restricted surrounding viewer width
     *
     * @return: (‘Int width’, Int height’). If any of the resulting values are negative these will not
     * ne used, Core will make the vote on its own. If any of the resulting values are positive
     * these will be obeyed by the viewer system.
     */
    fun heightForWidth(width: Int): ModuleSize

    /**
     * Only used by module systems that has the property heightFit set to “wrap_with_width”
     *
     * calculate the optimal width for the module if the height is restricted to
     * ‘theHeight’. This is the same as ‘heightForWidth’, but height and width have been swaped
     */
    fun widthForHeight(height: Int): ModuleSize

    /**
     * @return true if the module needs to re-layout and redraw it self
     */
    fun needsDisplay(): Boolean

    /*
        Only used when shown inside of a container
     */

    /**
     * Called by a container when it needs the module to report its size
     *
     * @return a ‘ModuleSize’ object containing the width and height of the module if and only
     * if the width and height have already been set. (Using setLayoutSize)
     */
    fun layoutSize(): ModuleSize

    /**
     * This method is called by a container providing its size as width and height in the
     * ModuleSize object. Modules retain control over the final size of themselves by
     * having the ability to return a module size that is different from the provided ‘ModuleSize’
     *
     * @return a ‘ModuleSize’ object containing the width and height of the module if and only
     * if the width and height has already been set.
     */
    fun setLayoutSize(size: ModuleSize): ModuleSize


    /**
     * Called by container to hint that the module should check its content
     * for changes. e.g. by seeing if a DataSource has new values.
     */
    fun pullToRefresh()

    /**
     * @return true if this module is able to use pullToRefresh() to trigger a data refresh
     */
    fun supportsPullToRefresh(): Boolean

    /*
        Only use when placed inside one of these containers
        * ‘StandardContainer’
        * ‘TabbedContainer’
        and the module return true (‘requiredContent()’).
     */
    /**
     * @return true if this module needs to be redisplayed after resuming app
     */
    fun requiredContent(): Boolean

    /**
     * Called from container when the module has been attached.
     * This makes sure that the module knows if it is attached to a container or not.
     */
    fun attached()

    /**
     * Called from container when the module has been removed.
     */
    fun hidden()

    /**
     * Called from container to tell the module that it should update itself because is has been scrolled into view.
     * Is expected to only sent if either 'requiredContent()' or 'needsDisplay()' is true
     */
    fun shown()

    //MARK : Navigation methods

    /**
     * Module tells core that it wants to register for this path. Called from the module
     */
    fun subscribeToNode(nodeId: String, properties: List<String>, callback: (nodeId: String, pagesPath: List<String>, context: ConfigurationHelper) -> Unit)

    /**
     * Subscribe to a number of paths.
     *
     * Called from the module
     */
    fun subscribeToProperties(
        properties: List<String>,
        callback: (List<String>, ConfigurationHelper) -> Unit
    )

    /**
     * Subscribe to a number of paths.
     */
    fun subscribeToRawProperties(
        properties: List<String>,
        callback: (List<String>, ConfigurationHelper) -> Unit
    )

    /**
     * Subscribe to a path.
     */
    fun subscribeToProperty(
        property: String,
        callback: (List<String>, ConfigurationHelper) -> Unit
    )

    /**
     * Navigate within the module. You can get the correct path using 'path:' methods
     */
    fun navigateTo(localPath: String)
}
