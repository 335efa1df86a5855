/*
 * Base for native data providers: a source passes in parameters and a reference to its data
 * property, and updateData writes through that reference.
 */
package com.velrotor.core

import kotlin.reflect.KMutableProperty0

open class NativeProvider() {
   
   /**
    * Does nothing until target has been called.
    */
   fun updateData(data: Any?) {
       this.data?.set(data)
    }
    
    var parameters: Map<String, Any?> = mapOf()

    private var data: KMutableProperty0<Any?>? = null

    fun parameters(parameters: Map<String, Any?>) {
        this.parameters = parameters
    }



    // DataSource will set data reference
    fun target(dataProperty: KMutableProperty0<Any?>) {
        data = dataProperty
    }

    // Called by the datasource
    open fun start() {}
    open fun pause() {}
    open fun resume() {}

}
