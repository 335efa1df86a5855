/*
 * Builds a vertical list of page-spread submodules for one section of a publication. Once
 * attached, the module subscribes to the publicationKey and section properties. updatePage caches
 * each value as it changes and, once both are known, asks the publication core for the full
 * publication data. The callback picks the section, pairs its pages into left and right SpreadItem
 * configurations with image data and viewer navigation paths, and hands the list to the
 * application core to add under this module's id. Default layout patterns depend on whether the
 * device is a tablet.
 */
package com.velrotor.hybrid.module.pageOverview

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.ConfigurationHelper
import com.velrotor.core.Core
import com.velrotor.core.Provisional
import com.velrotor.core.publication.PublicationKey
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.module.VerticalScrollModule

/**
 * A module that displays the pages of a publication section as a vertical list of `SpreadItem` submodules.
 *
 * Example:
 * ```json
 * {
 *      "ModuleType": "PageOverviewVertical",
 *      "Id": "1",
 *      "publicationKey": "customer/123",
 *      "section": 2,
 * }
 * ```
 *
 * Properties:
 *
 * * `publicationKey`: has to be defined in the format `customer/catalog` and provided to the module either by the module configuration or as a property.
 * * `section`: the section whose pages to display. Provided as a property.
 */
public class PageOverviewVerticalModule(
   container: ApplicationCoreModuleContainerUXInterface,
   moduleId: String,
   context: Context,
   lifecycle: Lifecycle?
) : VerticalScrollModule(
   container,
   moduleId,
   context,
   lifecycle!!
) {

   /**
    * The raw property text and the key parsed from it keep their last values between updates, so a
    * change to section alone reuses the previous key.
    */
   private var publicationKeyString: String? = null
   private var publicationKey: PublicationKey? = null

   /**
    * Kept as text and only turned into a number when the publication data arrives.
    */
   private var section: String? = null

   override fun attachModuleConfiguration() {
      // Tablet and phone get different default patterns, and these are set before the superclass
      // implementation is called.
      if (ScreenUtility.isTablet()) {
         setDefaultPatterns(portraitPattern = "2", landscapePattern = "3")
      } else {
         setDefaultPatterns(portraitPattern = "1", landscapePattern = "1")
      }
      super.attachModuleConfiguration()
   }

   override fun attached() {
      super.attached()
      // updatePage receives the names of the properties that changed along with a configuration
      // helper that it does not use.
      subscribeToProperties(listOf("publicationKey", "section"), ::updatePage)
   }

   /**
    * Each call parses only the properties named in the list, then requests publication data only
    * if both a key and a section are known; otherwise it returns without adding modules.
    */
   fun updatePage(properties: List<String>, result: ConfigurationHelper) {
      if (properties.contains("publicationKey")) {
         publicationKeyString = (module as ConfigurationAccessor).getPropertyString("publicationKey")
         publicationKeyString?.let {
            // The key text is split at '/', the first part becoming the customer and the second
            // the numeric catalog, so 'customer/123' yields customer 'customer' and catalog 123.
            it.split("/").apply {
               publicationKey = PublicationKey(get(0), get(1).toLong())
            }
         }
      }
      if (properties.contains("section")) {
         section = (module as ConfigurationAccessor).getPropertyString("section")
      }

      publicationKey?.let { key ->
         if (section != null) {
            Core.publicationCore.lookupFullPublicationData(key) { it ->
               Core.log("Full publication: $it")
               // The section is read when the data arrives; a missing or zero section means the first one
               val sectionNumber = this@PageOverviewVerticalModule.section?.toInt()?.takeIf { it != 0 } ?: 1
               // Section numbers are 1-based, so section 2 reads index 1 of sections. If the data
               // or its section list is null, the callback returns without adding anything.
               val section = it?.sections?.get(sectionNumber - 1) ?: return@lookupFullPublicationData
               val modules: MutableList<Map<String, Any>> = mutableListOf()
               // Walks pairs starting one page before the first page, in steps of two, so each
               // spread's left page is even when firstPage is odd. For firstPage 3 and lastPage 6
               // the loop visits 2, 4 and 6, giving spreads (none, 3), (4, 5) and (6, none) with
               // ids moduleId_2, moduleId_4 and moduleId_6.
               for (page in section.firstPage - 1..section.lastPage step 2) {
                  val spreadModule: MutableMap<String, Any> = mutableMapOf(
                     "ModuleType" to "SpreadItem",
                     "Id" to "${moduleId}_$page")
                  // A side is filled only when its page lies inside the section, so the first
                  // spread may lack a left image and the last may lack a right image.
                  if (page in section.firstPage..section.lastPage) {
                     spreadModule["leftImage:data"] = Provisional.Image(
                        url = "https://front.publisher.example/data/teasers/${publicationKey?.customer}/${publicationKey?.catalog}/vector/ts${page}.jpg",
                        target = "${publicationKey?.customer}_${publicationKey?.catalog}_${page}m.jpg",
                        width = section.width.toLong(),
                        height = section.height.toLong(),
                        number = section.number,
                        firstPage = section.firstPage,
                        lastPage = section.lastPage,
                        navigationPath = "Application:popAndNavigateTo(path='Viewer:spread(page=${page})')"
                     ).toConfiguration()
                  }
                  if (section.firstPage <= page + 1  && page + 1 <= section.lastPage) {
                     spreadModule["rightImage:data"] = Provisional.Image(
                        url = "https://front.publisher.example/data/teasers/${publicationKey?.customer}/${publicationKey?.catalog}/vector/ts${page + 1}.jpg",
                        target = "${publicationKey?.customer}_${publicationKey?.catalog}_${page + 1}m.jpg",
                        width = section.width.toLong(),
                        height = section.height.toLong(),
                        number = section.number,
                        firstPage = section.firstPage,
                        lastPage = section.lastPage,
                        navigationPath = "Application:popAndNavigateTo(path='Viewer:spread(page=${page + 1})')"
                     ).toConfiguration()
                  }
                  modules.add(spreadModule)
               }
               // The whole list is handed over in one call, keyed by this module's id; each update
               // that reaches this point builds a new list from scratch.
               Core.applicationCore.addModulesToModuleList(
                  this@PageOverviewVerticalModule.moduleId,
                  modules
               )
            }
         }
      }
   }

   override fun defaultHeight(): Int {
      return ViewGroup.LayoutParams.MATCH_PARENT
   }

}
