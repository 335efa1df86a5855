package com.velrotor.core

/**
 * An ad provider the viewers can ask which pages carry ads and how often interstitials come.
 */
interface AdProviderCoreInterface {
    val adUnitsForPages: List<String>?
    val templateId: String?
    val interstitialFrequency: Int
    fun getAdSpecificPages(): List<Int>
}
