/*
 * Logs the status and the optional details (which may be null) reported when a title's package
 * file is ensured.
 */
package com.velrotor.core

import com.velrotor.core.publication.TitleKeyData

internal class EnsurePackageFileLogger(private val titleKey: TitleKeyData) : (ArticleViewTemplateCore.EnsurePackageFileStatus, String?) -> Unit {
    override fun invoke(result: ArticleViewTemplateCore.EnsurePackageFileStatus, details: String?) {
        Core.log("doStartDownload() - ensurePackageFile($titleKey) result:  $result, $details")

    }
}
