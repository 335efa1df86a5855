package com.velrotor.core

import com.velrotor.core.db.DatabaseCore
import com.velrotor.core.db.DatabaseDriverFactory
import java.io.IOException

class Core(databaseDriverFactory: DatabaseDriverFactory, platform: Platform, applicationBuildValues: ApplicationBuildValues) {

    val platform: Platform

    init {
        this.platform = platform
        platform.log("Core was initialized")
    }
    // region Core Classes
    internal val databaseCore: DatabaseCore by lazy {
        DatabaseCore(databaseDriverFactory)
    }
    val articleCore: ArticleCore by lazy {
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
        // This, the content core and the device core refer to one object shared by every Core, not
        // a new instance.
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
     * Built when Core is constructed, unlike the components above.
     */
    val applicationBuild: ApplicationBuild = ApplicationBuild(applicationBuildValues)

    //endregion

    companion object {
        var initComplete: Boolean = false
        //region Static Instances
        private var instance: Core? = null
        // Each static value reads instance once, on first access, and keeps it, so a later
        // initialize does not replace it. Reading any of them before initialize throws
        // NullPointerException.
        internal val databaseCore: DatabaseCore by lazy {
            instance!!.databaseCore
        }
        val platform: Platform by lazy {
            instance!!.platform
        }
        val dataVerseCore: DataVerseCore by lazy {
            instance!!.dataVerseCore
        }
        val httpCore: HttpCore  by lazy {
            instance!!.httpCore
        }
        val configurationCore: ConfigurationCore by lazy {
            instance!!.configurationCore
        }
        val applicationCore: ApplicationCore by lazy {
            instance!!.applicationCore
        }
        val articleCore: ArticleCore by lazy {
            instance!!.articleCore
        }
        val articleViewTemplateCore: ArticleViewTemplateCore by lazy {
            instance!!.articleViewTemplateCore
        }
        val articleViewContentCore: ArticleViewContentCore by lazy {
            instance!!.articleViewContentCore
        }
        val validationCore: ValidationCore by lazy {
            instance!!.validationCore
        }
        val publicationCore: PublicationCore by lazy {
            instance!!.publicationCore
        }
        val availableCore: AvailableCore by lazy {
            instance!!.availableCore
        }
        val bookmarkCore: BookmarkCore by lazy {
            instance!!.bookmarkCore
        }
        val notificationCore: NotificationCore by lazy {
            instance!!.notificationCore
        }
        val toastCore: ToastCore by lazy {
            instance!!.toastCore
        }
        val statisticsCore: StatisticsCore by lazy {
            instance!!.statisticsCore
        }
        val adsCore: AdsCore by lazy {
            instance!!.adsCore
        }
        val deviceCore: DeviceCore by lazy {
            instance!!.deviceCore
        }
        val applicationBuild: ApplicationBuild by lazy {
            instance!!.applicationBuild
        }
        //endregion

        fun initialize(databaseDriverFactory: DatabaseDriverFactory, platform: Platform, applicationBuildValues: ApplicationBuildValues): Core {
            // Every call builds a new Core and replaces any previous one; the previous instance's
            // database is not closed here.
            instance = Core(databaseDriverFactory, platform, applicationBuildValues)
            initComplete = true
            return instance!!
        }

        @Throws(IOException::class)
        fun deinitialize() {
            // If close throws IOException, instance and initComplete stay set.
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
            return applicationCore.translate(key)
        }

        fun logTestWithLongName(message: String) {
            platform.log(message)
        }

        // Throws NullPointerException if called before initialize or after deinitialize.
        fun getInstance(): Core {
            return instance!!
        }
    }
}
