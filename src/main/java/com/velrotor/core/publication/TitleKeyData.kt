/*
 * A plain value implementation of TitleKey whose equality covers customer and folderId.
 */
package com.velrotor.core.publication

data class TitleKeyData(
    override val customer: String,
    override val folderId: Long,
) : TitleKey {
    override fun toString(): String {
        return "TitleKey($customer/$folderId)"
    }
}
