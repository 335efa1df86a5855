package com.velrotor.core

/**
 * The container that holds modules. Spacing values are in points, and moduleNeedsDisplay has
 * effect only for modules already attached to the container system.
 */
interface ApplicationCoreModuleContainerUXInterface {

    /**
     * @return the default gap (in points) between modules
     */
    fun defaultModuleSpacing() : Int

    /**
     * @return the gap (in points) between this module and next module
     */
    fun moduleSpacing(): Int

    /**
     * Inform the module that it needs to re-layout and redraw it self
     * This is only valid if the Module has been attached to the container system.
     */
    fun moduleNeedsDisplay(moduleId: String)

    /**
     * Scroll so that the top of the module with the given Id is inside the view
     */
    fun scrollToModule(moduleId: String)

    /**
     * Scroll to the top
     */
    fun scrollToTop()

    /**
     * Return the Id of enclosing container.
     */
    @Deprecated(message = "If a module needs to known the containers Id the should be made though the configuration")
    fun enclosingContainerId(): String
}
