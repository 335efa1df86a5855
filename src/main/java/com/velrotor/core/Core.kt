/*
 * Core gathers the app's subsystem objects, most built lazily on first read, and a companion
 * object keeps one current instance that exposes them as static values. Initialize builds and
 * stores that instance and sets the completion flag; deinitialize closes the database core, then
 * clears both. The static logging and translation helpers go through the current instance on every
 * call.
 */
package com.velrotor.core

import com.velrotor.core.db.DatabaseCore
import com.velrotor.core.db.DatabaseDriverFactory
import java.io.IOException

/**
 * databaseDriverFactory is captured by the databaseCore lazy block and read only when that core is
 * first reached, while applicationBuildValues is used during construction.
 */
class Core(databaseDriverFactory: DatabaseDriverFactory, platform: Platform, applicationBuildValues: ApplicationBuildValues) {

    val platform: Platform

    init {
        this.platform = platform
        // The log call goes through the platform just assigned, so construction logs one message
        // before any core exists.
        platform.log("Core was initialized")
    }
    // region Core Classes
    internal val databaseCore: DatabaseCore by lazy {
        // The DatabaseCore is only created when first read, so if nothing touched it before
        // deinitialize, the close there first builds it and then closes it.
        DatabaseCore(databaseDriverFactory)
    }
    val articleCore: ArticleCore by lazy {
        // ArticleCore receives this Core instance itself, not the static companion view.
        ArticleCore(this)
    }
    val configurationCore: ConfigurationCore by lazy {
        ConfigurationCore()
    }
    val applicationCore: ApplicationCore by lazy {
        ApplicationCore()
    }
    val dataVerseCore: DataVerseCore by lazy {
        DataVerseCore()
    }
    val httpCore: HttpCore  by lazy {
        HttpCore()
    }
    val validationCore: ValidationCore by lazy {
        ValidationCore()
    }
    val publicationCore: PublicationCore by lazy {
        PublicationCore()
    }
    val availableCore: AvailableCore by lazy {
        AvailableCore()
    }
    val bookmarkCore: BookmarkCore by lazy {
        BookmarkCore()
    }
    val notificationCore: NotificationCore by lazy {
        NotificationCore()
    }
    val articleViewTemplateCore: ArticleViewTemplateCore by lazy {
        // ArticleViewTemplateCore is referenced without a constructor call, so the lazy yields
        // that same object for every Core instance; the same holds for ArticleViewContentCore and
        // DeviceCore.
        ArticleViewTemplateCore
    }
    val articleViewContentCore: ArticleViewContentCore by lazy {
        ArticleViewContentCore
    }
    val toastCore: ToastCore by lazy {
        ToastCore()
    }
    val statisticsCore: StatisticsCore by lazy {
        StatisticsCore()
    }

    val adsCore: AdsCore by lazy {
        AdsCore()
    }
    val deviceCore: DeviceCore by lazy {
        DeviceCore
    }
    /**
     * Unlike the other cores, applicationBuild is built eagerly during construction.
     */
    val applicationBuild: ApplicationBuild = ApplicationBuild(applicationBuildValues)

    //endregion

    companion object {
        // Set true by initialize and false by deinitialize; as a public var, other code can also
        // write it.
        var initComplete: Boolean = false
        //region Static Instances
        private var instance: Core? = null
        // Each static value reads the current instance, so a later initialize replaces it. Reading
        // any of them before initialize or after deinitialize throws NullPointerException.
        internal val databaseCore: DatabaseCore
            get() = instance!!.databaseCore
        val platform: Platform
            get() = instance!!.platform
        val dataVerseCore: DataVerseCore
            get() = instance!!.dataVerseCore
        val httpCore: HttpCore
            get() = instance!!.httpCore
        val configurationCore: ConfigurationCore
            get() = instance!!.configurationCore
        val applicationCore: ApplicationCore
            get() = instance!!.applicationCore
        val articleCore: ArticleCore
            get() = instance!!.articleCore
        val articleViewTemplateCore: ArticleViewTemplateCore
            get() = instance!!.articleViewTemplateCore
        val articleViewContentCore: ArticleViewContentCore
            get() = instance!!.articleViewContentCore
        val validationCore: ValidationCore
            get() = instance!!.validationCore
        val publicationCore: PublicationCore
            get() = instance!!.publicationCore
        val availableCore: AvailableCore
            get() = instance!!.availableCore
        val bookmarkCore: BookmarkCore
            get() = instance!!.bookmarkCore
        val notificationCore: NotificationCore
            get() = instance!!.notificationCore
        val toastCore: ToastCore
            get() = instance!!.toastCore
        val statisticsCore: StatisticsCore
            get() = instance!!.statisticsCore
        val adsCore: AdsCore
            get() = instance!!.adsCore
        val deviceCore: DeviceCore
            get() = instance!!.deviceCore
        val applicationBuild: ApplicationBuild
            get() = instance!!.applicationBuild
        //endregion

        fun initialize(databaseDriverFactory: DatabaseDriverFactory, platform: Platform, applicationBuildValues: ApplicationBuildValues): Core {
            // Any earlier instance is replaced without being closed; only deinitialize closes a
            // database core.
            instance = Core(databaseDriverFactory, platform, applicationBuildValues)
            initComplete = true
            return instance!!
        }

        @Throws(IOException::class)
        fun deinitialize() {
            // Closing must come before clearing, because databaseCore reads instance!! and would
            // throw once instance is null. If close throws IOException, instance and initComplete
            // stay set.
            databaseCore.close()
            instance = null
            initComplete = false
        }

        fun errorLog(message: String) {
            platform.errorLog(message)
        }

        fun log(message: String) {
            platform.log(message)
        }

        fun translate(key: String): String {
            // Delegates to the current instance's ApplicationCore, which is created on the first
            // translation.
            return applicationCore.translate(key)
        }

        fun logTestWithLongName(message: String) {
            platform.log(message)
        }

        fun getInstance(): Core {
            // Throws NullPointerException when called before initialize or after deinitialize.
            return instance!!
        }
    }
}
