package com.velrotor.core.publication

/**
 * [publicationData] together with its sections, page categories and page hotspots.
 */
data class FullPublicationData(
  val publicationData: PublicationData,
  val sections: List<PublicationSection>,
  val pageCategories: List<PageCategory>,
  val pageHotspots: List<PageHotspot>,
) {
  /**
   * These getters forward to publicationData, so the keys always match it and are left out of data
   * class equality.
   */
  val publicationKey: PublicationKeyData get() = publicationData.publicationKey
  val titleKey: TitleKeyData get() = publicationData.titleKey
}
