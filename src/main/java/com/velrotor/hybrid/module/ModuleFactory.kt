/*
 * Turns a module type string and id into a concrete Module, then attaches its configuration. The
 * map overload pulls "ModuleType" and "Id" out of untyped data. It hands them to the string
 * overload, which calls create and then attachModuleConfiguration on the result. Input that is
 * missing or unknown never throws here. It is logged through Core.errorLog and served by a
 * PropertyRenderModule instead. The one shared state is the container, context and lifecycle,
 * which are passed unchanged to every module built.
 */
package com.velrotor.hybrid.module

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.module.archive.ArchiveItemModule
import com.velrotor.hybrid.module.archive.ArchiveModule
import com.velrotor.hybrid.module.archive.ArchiveUXModule
import com.velrotor.hybrid.module.archiveTeaser.ArchiveTeaserModule
import com.velrotor.hybrid.module.article.ArticleBreakingModule
import com.velrotor.hybrid.module.article.ArticleModule
import com.velrotor.hybrid.module.article.ArticleTeaserModule
import com.velrotor.hybrid.module.article.ArticleTeaserVerticalModule
import com.velrotor.hybrid.module.articlesearch.ArticleSearchModule
import com.velrotor.hybrid.module.available.AvailableIssueModule
import com.velrotor.hybrid.module.available.AvailableIssueVerticalModule
import com.velrotor.hybrid.module.bookmark.BookmarkItemModule
import com.velrotor.hybrid.module.bookmark.BookmarkModule
import com.velrotor.hybrid.module.contextOptions.ContextOptionsModule
import com.velrotor.hybrid.module.dfp.DFPModule
import com.velrotor.hybrid.module.download.DownloadItemModule
import com.velrotor.hybrid.module.download.DownloadModule
import com.velrotor.hybrid.module.download.DownloadUXModule
import com.velrotor.hybrid.module.frontpage.FrontpageItemModule
import com.velrotor.hybrid.module.frontpage.SpreadItemModule
import com.velrotor.hybrid.module.navigationBar.BottomBarModule
import com.velrotor.hybrid.module.navigationBar.TopBarNavigationModule
import com.velrotor.hybrid.module.navigationBar.TopBarRegionPickerModule
import com.velrotor.hybrid.module.navigationBar.TopBarTitleModule
import com.velrotor.hybrid.module.newestissue.NewestIssueModule
import com.velrotor.hybrid.module.news.NewsFeedExpander
import com.velrotor.hybrid.module.news.NewsPreferenceExpander
import com.velrotor.hybrid.module.news.NewsPreferenceItem
import com.velrotor.hybrid.module.notifications.NotificationItemModule
import com.velrotor.hybrid.module.notifications.NotificationMessageModule
import com.velrotor.hybrid.module.notifications.NotificationsListModule
import com.velrotor.hybrid.module.oneTrust.OneTrustConsentModule
import com.velrotor.hybrid.module.pageOverview.PageOverviewVerticalModule
import com.velrotor.hybrid.module.profile.AccountInformationModule
import com.velrotor.hybrid.module.profile.BuyModule
import com.velrotor.hybrid.module.profile.LoginModule
import com.velrotor.hybrid.module.profile.LoginStatusModule
import com.velrotor.hybrid.module.profile.ProfileOptionsSectionModule
import com.velrotor.hybrid.module.publicationSearch.PublicationSearchModule
import com.velrotor.hybrid.module.regionpicker.RegionPickerItemModule
import com.velrotor.hybrid.module.regionpicker.RegionPickerListModule
import com.velrotor.hybrid.module.universepicker.UniversePickerItemModule
import com.velrotor.hybrid.module.web.WebModule
import com.velrotor.hybrid.module.web.owa.SNWeb
import kotlin.random.Random
import kotlin.random.nextUInt

/**
 * The lifecycle is nullable, but many branches of create force it with !!, so those module types
 * can only be built when it is non-null.
 */
class ModuleFactory(
    val container: ApplicationCoreModuleContainerUXInterface,
    val context: Context,
    val lifecycle: Lifecycle?
) {
    /**
     * Both entries must be Strings. The safe casts turn a missing key, a null or a non-String
     * value (such as an Int id) into null, which sends the call to the fallback branch.
     */
    fun createAndAttach(map: Map<String, Any?>): Module {
        val moduleType = map["ModuleType"] as? String
        val moduleId = map["Id"] as? String
        return if (moduleType != null && moduleId != null) {
            createAndAttach(moduleType, moduleId)
        } else {
            // The whole map is written to the error log, so whatever it holds ends up in the log
            // text.
            Core.errorLog("ModuleFactory createAndAttach called with invalid map: $map returning fallback module")
            // A PropertyRenderModule is built under a fresh id: "fallback" followed by a random
            // unsigned Int, for example "fallback42". It goes through the normal path, so it is
            // configured like any other module.
            createAndAttach("PropertyRender", "fallback${Random.nextUInt()}")
        }
    }

    /**
     * Matching is an exact, case-sensitive string comparison, so "logo" does not match "Logo" and
     * ends in the else branch. Branches written with lifecycle!! throw NullPointerException when
     * the factory was made with a null lifecycle. The other branches pass the null through.
     */
    fun create(moduleType: String, moduleId: String): Module = when (moduleType) {
        "Section" -> SectionModule(container, moduleId, context, lifecycle!!)
        "SubHeader" -> SubHeaderTitleModule(container, moduleId, context, lifecycle!!)
        "Login" -> LoginModule(container, moduleId, context, lifecycle)
        "HorizontalScroll" -> HorizontalScrollModule(container, moduleId, context, lifecycle!!)
        "VerticalScroll" -> VerticalScrollModule(container, moduleId, context, lifecycle!!)
        "AvailableIssue" -> AvailableIssueModule(container, moduleId, context, lifecycle!!)
        "AvailableIssueVertical" -> AvailableIssueVerticalModule(container, moduleId, context, lifecycle!!)
        "NewestIssue" -> NewestIssueModule(container, moduleId, context, lifecycle)
        "AccountInformation" -> AccountInformationModule(container, moduleId, context, lifecycle)
        "LoginStatus" -> LoginStatusModule(container, moduleId, context, lifecycle)
        "Buy" -> BuyModule(container, moduleId, context, lifecycle!!)
        "PropertyRender" -> PropertyRenderModule(container, moduleId, context, lifecycle)
        "ContextOptions" -> ContextOptionsModule(container, moduleId, context, lifecycle!!)
        "PageOverviewVertical" -> PageOverviewVerticalModule(
            container,
            moduleId,
            context,
            lifecycle
        )

        "Archive" -> ArchiveModule(container, moduleId, context, lifecycle!!)
        "ArchiveItem" -> ArchiveItemModule(container, moduleId, context, lifecycle!!)

        "Article" -> ArticleModule(container, moduleId, context, lifecycle)
        "ArticleTeaser" -> ArticleTeaserModule(container, moduleId, context, lifecycle)
        "ArticleTeaserVertical" -> ArticleTeaserVerticalModule(
            container,
            moduleId,
            context,
            lifecycle
        )
        "ArticleBreaking" -> ArticleBreakingModule(container, moduleId, context, lifecycle!!)

        "ButtonNavigation" -> ButtonNavigationModule(container, moduleId, context, lifecycle!!)
        // This type is matched through the class's MODULE_TYPE constant rather than a literal, so
        // changing that constant changes the string the factory accepts.
        NavigationButtonModule.MODULE_TYPE -> NavigationButtonModule(container, moduleId, context, lifecycle)
        "BottomBar" -> BottomBarModule(container, moduleId, context, lifecycle)

        "TopBarRegionPicker" -> TopBarRegionPickerModule(
            container,
            moduleId,
            context,
            lifecycle
        )
        "TopBarTitle" -> TopBarTitleModule(container, moduleId, context, lifecycle)
        "TopBarNavigation" -> TopBarNavigationModule(container, moduleId, context, lifecycle)

        "NewsPreferenceExpander" -> NewsPreferenceExpander(
            container,
            moduleId,
            context,
            lifecycle!!
        )
        "NewsPreference" -> NewsPreferenceItem(container, moduleId, context, lifecycle!!)

        "UniversePickerItem" -> UniversePickerItemModule(
            container,
            moduleId,
            context,
            lifecycle
        )

        "RegionPickerList" -> RegionPickerListModule(container, moduleId, context, lifecycle)
        "RegionPickerItem" -> RegionPickerItemModule(container, moduleId, context, lifecycle!!)

        "PublicationSearch" -> PublicationSearchModule(container, moduleId, context, lifecycle!!)
        "ArticleSearch" -> ArticleSearchModule(container, moduleId, context, lifecycle!!)
        "SearchUxModule" -> SearchUxModule(container, moduleId, context, lifecycle!!)

        "NotificationItem" -> NotificationItemModule(container, moduleId, context, lifecycle)
        "NotificationsMessage" -> NotificationMessageModule(
            container,
            moduleId,
            context,
            lifecycle
        )
        "NotificationsList" -> NotificationsListModule(container, moduleId, context, lifecycle)

        "FrontPageItem" -> FrontpageItemModule(container, moduleId, context, lifecycle)
        "SpreadItem" -> SpreadItemModule(container, moduleId, context, lifecycle)

        "Bookmark" -> BookmarkModule(container, moduleId, context, lifecycle!!)
        "BookmarkItem" -> BookmarkItemModule(container, moduleId, context, lifecycle!!)

        "Download" -> DownloadModule(container, moduleId, context, lifecycle!!)
        "DownloadItem" -> DownloadItemModule(container, moduleId, context, lifecycle!!)

        "DownloadsUx" -> DownloadUXModule(container, moduleId, context, lifecycle!!)
        "ArchiveUX" -> ArchiveUXModule(container, moduleId, context, lifecycle)

        // Matched through LogoModule.MODULE_TYPE, which is "Logo". The lifecycle may be null here.
        LogoModule.MODULE_TYPE -> LogoModule(container, moduleId, context, lifecycle)
        "ArchiveTeaser" -> ArchiveTeaserModule(container, moduleId, context, lifecycle!!)
        "EmptyLayout" -> EmptyLayoutModule(container, moduleId, context, lifecycle!!)
        "Consent" -> OneTrustConsentModule(container, moduleId, context, lifecycle)
        "DFP" -> DFPModule(container, moduleId, context, lifecycle)
        "SNWeb" -> SNWeb(container, moduleId, context, lifecycle)
        "Web" -> WebModule(container, moduleId, context, lifecycle)

        "NewsFeedExpander" -> NewsFeedExpander(container, moduleId, context, lifecycle!!)

        "ProfileOptionsSection" -> ProfileOptionsSectionModule(
            container,
            moduleId,
            context,
            lifecycle
        )
        "Confirmation" -> ConfirmationModule(container, moduleId, context, lifecycle!!)
        else -> {
            // An unknown type keeps the caller's id, unlike the map fallback, which makes a random
            // one. The error is logged and a PropertyRenderModule is returned, so callers always
            // get a Module.
            Core.errorLog("Unknown module type '$moduleType' for id '$moduleId'. Falling back to PropertyRenderModule.")
            PropertyRenderModule(container, moduleId, context, lifecycle)
        }
    }

    /**
     * Creation and configuration happen in this order on the new instance, and the same instance
     * is returned. Calling create alone returns a module on which attachModuleConfiguration has
     * not been called.
     */
    fun createAndAttach(moduleType: String, moduleId: String): Module {
        return create(moduleType, moduleId).apply { attachModuleConfiguration() }
    }
}
