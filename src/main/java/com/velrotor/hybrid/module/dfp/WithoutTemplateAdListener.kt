package com.velrotor.hybrid.module.dfp

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.velrotor.core.Core

/**
 * Listens to the plain banner of a DFP module without a template: a loaded banner is shown in the
 * module, which then asks its container to display it.
 */
class WithoutTemplateAdListener(private val unitId: String, private val module: DFPModule) : AdListener() {

    override fun onAdLoaded() {
        Core.log("DFPModule ** banner loaded for $unitId")
        module.showAdViewWithoutTemplateId()
        module.isReady = true
        module.container.moduleNeedsDisplay(module.moduleId)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        Core.log("DFPModule ** banner for $unitId failed to load: $error")
    }
}
