/*
 * Deletes, through the publication core, each listed publication downloaded before the cutoff.
 */
package com.velrotor.core

import com.velrotor.core.publication.PublicationData

internal class ExpiredPublicationsDeleter(
        private val cutoff: String,
        private val core: PublicationCore,
) : (List<PublicationData>) -> Unit {
    override fun invoke(keys: List<PublicationData>) {
        keys.filter {k->
            k.downloadDate < cutoff
        }.forEach { k ->
            core.deletePublication(k.publicationKey)
        }
    }
}
