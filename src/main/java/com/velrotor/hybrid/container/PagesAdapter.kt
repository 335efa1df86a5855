/*
 * Supplies ViewPager2 with one ContainerPageFragment per page header.
 */
package com.velrotor.hybrid.container

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.velrotor.core.ContainerLiveConfiguration

class PagesAdapter(
        val container: ContainerLiveConfiguration,
        private val pageHeaders: List<ContainerLiveConfiguration.PageHeader>,
        fa: FragmentManager,
        lc: Lifecycle
) :
        FragmentStateAdapter(fa, lc) {
    override fun getItemCount(): Int = pageHeaders.size
    override fun createFragment(position: Int): Fragment {
        val fragment = ContainerPageFragment()
        // The fragment receives only the container id and its page index, and finds its page from
        // those; pageHeaders is used here only for the item count.
        fragment.arguments = Bundle().apply {
            putString("containerId", container.containerId)
            putInt("page", position)
        }
        return fragment
    }
}
