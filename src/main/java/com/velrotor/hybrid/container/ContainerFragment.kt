/*
 * Shows a container's pages in a ViewPager2 with an optional TabLayout, backed by a
 * ContainerLiveConfiguration. attachContainerConfiguration must run first because it creates that
 * configuration, and it may first restore the static one. newPagesConfiguration rebuilds the
 * adapter, tabs and mediator on the main thread once the view exists. Navigation paths and tab
 * taps select pages through setActivePage. currentPage is shared by navigation, tab callbacks and
 * the lookups that send scroll, refresh and visibility checks to the matching child
 * ContainerPageFragment.
 */
package com.velrotor.hybrid.container

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.velrotor.core.ApplicationCoreContainerUXInterface
import com.velrotor.core.ContainerLiveConfiguration
import com.velrotor.core.Core
import com.velrotor.core.util.ThemeColor
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyBackgroundTheme

open class ContainerFragment : Fragment(), ApplicationCoreContainerUXInterface, TabLayout.OnTabSelectedListener {
    /**
     * -1 means no page is selected. It is reset to -1 on every rebuild, so the next setActivePage
     * call, even for page 0, is not skipped.
     */
    private var currentPage = -1
    private var viewPager: ViewPager2? = null
    private var tabLayout: TabLayout? = null
    private var tabMediator: TabLayoutMediator? = null
    /**
     * Assigned only in attachContainerConfiguration, and when reverting only inside a callback.
     * Any use before that throws UninitializedPropertyAccessException.
     */
    lateinit var container: ContainerLiveConfiguration
    var containerId: String = ""
    private var viewCreated = false
    /**
     * The node id string the current pager was built for. It starts as "none", so the first call
     * with any other string, including "", rebuilds the pager.
     */
    private var pageNodeIds = "none"
    private var pageHeaders: List<ContainerLiveConfiguration.PageHeader> = emptyList()
    private var hidePageTitles = false

    private var onAttachedListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The argument wins so that a re-created fragment gets its id back. Without it, the value
        // set by ContainerFactory is kept.
        containerId = arguments?.getString("containerId") ?: containerId
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.container, container, false)
        viewPager = view.findViewById(R.id.view_pager)
        tabLayout = view.findViewById(R.id.pages_tab_layout)
        viewPager?.isUserInputEnabled = true
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewCreated = true
    }

    override fun applyTheme() {
        viewPager?.applyBackgroundTheme(container.getThemeColor(ThemeColor.CONTAINER_BACKGROUND))
        tabLayout?.applyBackgroundTheme(container.getThemeColor(ThemeColor.TOP_BAR_BACKGROUND))
        val activeColor = NativeMapper.getColor(container.getThemeColor(ThemeColor.TOP_BAR_ELEMENT))
        val inactiveColor = NativeMapper.getColor(container.getThemeColor(ThemeColor.TOP_BAR_ELEMENT_INACTIVE))
        tabLayout?.setSelectedTabIndicatorColor(activeColor)
        tabLayout?.setTabTextColors(inactiveColor,activeColor)
    }

    override fun attachContainerConfiguration(onAttached: () -> Unit) {
        onAttachedListener = onAttached
        // Only a Boolean value works here because of the cast. RevertOnReentry below also accepts
        // the string "true".
        if (Core.configurationCore.valueAtPath("${containerId}.hidePageTitles")!=null) {
            hidePageTitles = Core.configurationCore.valueAtPath("${containerId}.hidePageTitles") as Boolean
        }
        // A Boolean or the string "true" counts. Anything else, including a missing value, becomes
        // null and is treated as false.
        val revertOnReentry = when(val v = Core.configurationCore.valueAtPath("${containerId}.RevertOnReentry")) {
            is String -> (v=="true")
            is Boolean -> v
            else -> null
        }
        if (revertOnReentry==true) {
            val staticConfiguration = Core.configurationCore.staticConfigurationAtId(containerId)
            if(staticConfiguration!=null) {
                // When reverting, container is created only once the replace finishes, so it is
                // uninitialized until then.
                Core.configurationCore.replaceConfigurationAtId(containerId, listOf(staticConfiguration)) {
                    container = ContainerLiveConfiguration(containerId = containerId, ux = this)
                }
            } else {
                container = ContainerLiveConfiguration(containerId = containerId, ux = this)
            }
        } else {
            container = ContainerLiveConfiguration(containerId = containerId, ux = this)
        }
    }

    override fun detachContainerConfiguration() {
        container.detach()
        // Page fragments detach their modules together with the container configuration.
        for (fragment in childFragmentManager.fragments) {
            when (fragment) {
                is ContainerPageFragment -> fragment.detachModules()
                else -> {}
            }
        }
    }

    override fun attached() {
        onAttachedListener?.invoke()
    }

    /**
     * Joins the page node ids, for example ["a","b"] becomes "a,b", for the equality check in the
     * overload below.
     */
    fun newPagesConfiguration() {
        newPagesConfiguration(container.pageNodeIds().joinToString(","))
    }

    override fun newPagesConfiguration(nodeIds: String) {
        Handler(Looper.getMainLooper()).post {
            // Posted to the main thread. Calls that arrive before the view exists, or after the
            // fragment was removed, are dropped, which keeps the !! below from failing.
            if (!viewCreated || !isAdded) return@post
            // An identical string means the same pages. Skipping the rebuild keeps the adapter and
            // the selected page.
            if (pageNodeIds == nodeIds) return@post
            pageNodeIds = nodeIds
            pageHeaders = container.pageHeaders()
            currentPage = -1
            val adapter = PagesAdapter(container, pageHeaders, childFragmentManager, lifecycle)

            // Set up ViewPager2 and TabLayout
            tabLayout?.removeOnTabSelectedListener(this)
            // Tabs appear only with two or more pages and titles not hidden. For example, a single
            // page hides the tabs even when hidePageTitles is false.
            if (pageHeaders.size > 1 && !hidePageTitles) {
                tabLayout?.visibility = View.VISIBLE
                tabLayout?.addOnTabSelectedListener(this)
            } else {
                tabLayout?.visibility = View.GONE
            }
            Core.applicationCore.navigateTo("Application:layoutTopBar()")

            viewPager?.adapter = adapter
            val tl = TabLayoutMediator(tabLayout!!, viewPager!!) { tab, position ->
                try {
                    // A position outside pageHeaders is labelled "Catch".
                    tab.text = pageHeaders[position].title
                } catch (e: Exception) {
                    tab.text = "Catch"
                }
            }
            // The old mediator is detached before the new one is attached, so only one mediator
            // drives the tab layout.
            tabMediator?.detach()
            tabMediator = tl
            tl.attach()
            // Reapplied because the tabs were just recreated.
            applyTheme()
        }
    }

    /**
     * Final so subclasses override doNavigateToPath instead. Its Boolean result is ignored here.
     */
    final override fun navigateToPath(localPath: String) {
        doNavigateToPath(localPath)
    }


    open fun doNavigateToPath(localPath: String): Boolean {
        // With an empty path, any page other than 0 (including -1) leads to navigating to
        // ".Pages.0" under the navigation lock. If page 0 is already active, it scrolls to the
        // top.
        if (localPath=="") {
            if (currentPage!=0) {
                Core.applicationCore.waitForNavigationLockAndRun { Core.applicationCore.navigateTo(".Pages.0") }
                return true
            } else {
                scrollToTop()
                return true
            }
        }
        // Only "<prefix>.<int>" with a canonical number matches. "Pages.2" gives 2 and rebuilds to
        // "Pages.2", so it matches. "Pages.02" rebuilds to "Pages.2" and fails. "Pages.2.x" gives
        // null.
        val pageNumber = localPath.substringAfter(".").toIntOrNull()
        if (pageNumber!=null && localPath.substringBefore('.')+"."+pageNumber==localPath) {
            // A number outside 0 until container.pages() returns false.
            if (pageNumber>=0 && pageNumber<container.pages()) {
                setActivePage(pageNumber)
                return true
            }
        }
        return false
    }

    private fun setActivePage(page: Int) {
        Handler(Looper.getMainLooper()).post {
            // Asking again for the page already shown does nothing.
            if (page == currentPage) return@post
            // currentPage is set before setCurrentItem, so the tab selection that follows matches
            // it and onTabSelected does not navigate again.
            currentPage = page
            container.setActiveContainerPage(page)
            viewPager?.setCurrentItem(page, true)
            // Waits until the new page reports that it is displaying.
            waitForDisplay()
        }
    }

    private fun waitForDisplay() {
        if (isDisplaying())
            Core.applicationCore.navigateTo("Application:showUniverse()")
        else
            Handler(Looper.getMainLooper()).post {
                waitForDisplay()
            }
    }


    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.let {
            // Only a tab different from currentPage triggers navigation, so selections made by
            // setActivePage are ignored.
            if (it.position != currentPage) {
                Core.applicationCore.navigateTo(".Pages.${it.position}")
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        // No action needed
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        // Scroll the nested ContainerPageFragment element to the top
        scrollToTop()
    }

    /**
     * Only the added fragment for currentPage receives the call. With currentPage -1, nothing
     * happens.
     */
    fun scrollToModule(moduleId: String) {
        for (fragment in childFragmentManager.fragments) {
            when (fragment) {
                is ContainerPageFragment -> {
                    if (fragment.page == currentPage && fragment.isAdded) {
                        fragment.scrollToModule(moduleId)
                    }
                }
            }
        }
    }

    fun scrollToTop() {
        for (fragment in childFragmentManager.fragments) {
            when (fragment) {
                is ContainerPageFragment -> {
                    if (fragment.page == currentPage && fragment.isAdded) {
                        fragment.scrollToTop()
                    }
                }
            }
        }
    }


    /**
     * True only when this fragment is added and the child fragment for currentPage reports that it
     * is displaying.
     */
    fun isDisplaying() : Boolean {
        if (isAdded) {
            for (fragment in childFragmentManager.fragments) {
                when (fragment) {
                    is ContainerPageFragment -> {
                        if (fragment.page == currentPage && fragment.isDisplaying) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    override fun themeProperties(): List<String> {
        return emptyList()
    }

    fun reload() {
        // The navigation lock is held until the revert completes and is released in the innermost
        // callback. Data for containerId is paused before the reload and resumed after it.
        Core.applicationCore.withNavigationLock()
        Core.configurationCore.runOnNextCleanLoop{
            Core.dataVerseCore.pauseAllFromId(containerId)
            container.reloadBegin()
            container.revertToStaticConfiguration {
                container.reloadEnd()
                Core.dataVerseCore.resumeAllFromId(containerId)
                Core.applicationCore.releaseNavigationLock()
            }
        }
    }

    /**
     * Unlike scrollToTop, this refreshes every added page fragment, not just the current one.
     */
    open fun pullToRefresh() {
        Core.log("Container ${containerId} pullToRefresh")
        for (fragment in childFragmentManager.fragments) {
            when (fragment) {
                is ContainerPageFragment -> {
                    if (fragment.isAdded) {
                        fragment.pullToRefresh()
                    }
                }
            }
        }
    }

    companion object {
        const val DIALOG_HEADER_FONT = "menu_h3"
    }
}
