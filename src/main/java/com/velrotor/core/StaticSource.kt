/*
 * Wraps a fixed value as a data source with no parameters.
 */
package com.velrotor.core

class StaticSource(name: String, data: Any) : DataVerseSource(name, null) {

    init {
        this.data = data
    }
}
