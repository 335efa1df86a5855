/*
 * Maps a container type string to the matching ContainerFragment subclass. Unknown types fall back
 * to a plain ContainerFragment. The id is stored both in the arguments Bundle and in the
 * containerId field.
 */
package com.velrotor.hybrid.container

import android.os.Bundle
import com.velrotor.hybrid.container.article.ArticleContainerFragment
import com.velrotor.hybrid.container.kiosk.KioskContainerFragment
import com.velrotor.hybrid.container.pageOverview.PageOverviewContainerFragment

class ContainerFactory {
    companion object {
        fun container(containerType: String, containerId: String) : ContainerFragment {
            val container = when (containerType) {
                "PageOverviewContainer" -> PageOverviewContainerFragment()
                "KioskContainer" -> KioskContainerFragment()
                "LoginContainer" -> LoginContainer()
                "ArticleContainer" -> ArticleContainerFragment()
                "BookmarkContainer" -> BookmarkContainer()
                else -> ContainerFragment()
            }
            // The Bundle copy is kept when the system re-creates the fragment, and onCreate reads
            // it back. The direct assignment covers any use before onCreate runs.
            container.arguments = Bundle().apply {
                putString("containerId", containerId)
            }
            container.containerId = containerId
            return container
        }
    }


}
