/*
 * Holds a product id and a type, is Serializable, and carries string constants for map keys, type
 * values and an id suffix.
 */
package com.velrotor.hybrid.purchase

import java.io.Serializable

data class VLProduct(val productId: String, val type: String ) : Serializable {

    companion object {
        const val IDENTIFIER = "identifier"
        const val TYPE = "type"
        const val MANAGED = "manage"
        const val SUBSCRIPTION = "subscription"
        const val SINGLEISSUE = "singleissue"
        const val SUBSCRIPTION_POSTFIX = "_parent"
    }

}
