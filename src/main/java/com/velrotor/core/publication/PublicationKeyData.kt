/*
 * A plain value implementation of PublicationKey whose equality covers customer and catalog.
 */
package com.velrotor.core.publication

data class PublicationKeyData(
    override val customer: String,
    override val catalog: Long,
) : PublicationKey {
    override fun toString(): String {
        return "PublicationKey($customer/$catalog)"
    }
}
