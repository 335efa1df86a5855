/*
 * Holds a provider's page ad units, template id and interstitial frequency, and registers itself
 * with the shared ads core as soon as it is constructed.
 */
package com.velrotor.hybrid.ads

import com.velrotor.core.AdProviderCoreInterface
import com.velrotor.core.Core

import java.util.ArrayList

class VelrotorAdProvider(
    override val adUnitsForPages: List<String>?,
    override val templateId: String?,
    frequency: Int?
) : AdProviderCoreInterface {

    override val interstitialFrequency = frequency ?: 12 //12 pages if value not set

    init {
        Core.adsCore.addAdProvider(this)
    }

    override fun getAdSpecificPages(): List<Int> {
        return ArrayList()
    }
}
