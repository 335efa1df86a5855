/*
 * Shows the module's navigation destinations as a vertical list of tappable rows. On attach, the
 * module reads the navigation and container margin from its configuration, then posts list
 * creation to the main looper. The adapter copies the destinations and themes each row through the
 * module's applyTheme callback. It also binds each row to its destination's configuration state,
 * which can later replace the row's text, icon and colors. Tapping a row waits for the
 * application's navigation lock before navigating to the destination's target.
 */
package com.velrotor.hybrid.module.contextOptions

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.core.Core
import com.velrotor.core.Navigation
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.core.util.ThemePadding
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyDrawableColorTheme
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.ui.WrapViewInConfiguration

/**
 * Module that lists the destinations of the module's navigation as context options.
 */
class ContextOptionsModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle) : com.velrotor.hybrid.Module(container, moduleId, context, lifecycle) {

    companion object {
        const val MODULE_TYPE = "ContextOptions"
    }

    /**
     * Declares the theme keys this module reads, the same two that applyTheme uses.
     */
    override fun themeProperties(): List<String> {
        return listOf(ThemeColor.CONTENT_ELEMENT.key, ThemeFont.MENU_ITEM.key)
    }

    private val moduleView = View.inflate(context, R.layout.context_option_list, this)

    private var containerMargin = 0

    /**
     * The navigation and margin are read before the post, so the deferred block only uses captured
     * values.
     */
    override fun attached() {
        val navigation = (module as ConfigurationAccessor).getNavigation()
        containerMargin = module.getThemeMargin(ThemePadding.CONTAINER_MODULE)

        // List setup runs later on the main thread rather than inside attached, so
        // super.attached() is called before the adapter is set.
        Handler(Looper.getMainLooper()).post {
            setupOptionsList(navigation)
        }

        super.attached()
    }

    private fun setupOptionsList(navigation: Navigation) {
        val list = moduleView.findViewById<RecyclerView>(R.id.context_options_list)!!

        // The lifecycle!! throws if the module has no lifecycle when the posted block runs.
        val adapter = ContextMenuListAdapter(navigation, this::applyTheme, containerMargin, lifecycle!!)
        list.apply {
            layoutManager = LinearLayoutManager(this@ContextOptionsModule.context)
            this.adapter = adapter
        }
    }

    /**
     * This is passed to the adapter as a callback and applied on every bind, before the row's
     * configuration state is attached.
     */
    internal fun applyTheme(item: ContextMenuItemViewHolder) {
        item.textView.applyFontTheme(module.getThemeFont(ThemeFont.MENU_ITEM, ThemeColor.CONTENT_ELEMENT))
        item.iconView.applyDrawableColorTheme(module.getThemeColor(ThemeColor.CONTENT_ELEMENT))
    }

    class ContextMenuListAdapter(navigation: Navigation, private val applyTheme: (ContextMenuItemViewHolder) -> Unit, private val margin: Int, private val lifecycle: Lifecycle) : RecyclerView.Adapter<ContextMenuItemViewHolder>() {

        /**
         * This is assigned on the first onCreateViewHolder call, and reading it earlier throws.
         */
        lateinit var context: Context

        private val contextMenuItems = mutableListOf<Navigation.Destination>()

        /**
         * The destinations are copied once, so later changes to navigation.destinations do not
         * reach the list.
         */
        init {
            for (destination: Navigation.Destination in navigation.destinations) {
                contextMenuItems.add(destination)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContextMenuItemViewHolder {
            context = parent.context
            return ContextMenuItemViewHolder(
                LayoutInflater.from(context).inflate(R.layout.context_option_item, parent, false)
            )
        }

        override fun getItemCount() : Int {
            return contextMenuItems.size
        }

        override fun onBindViewHolder(holder: ContextMenuItemViewHolder, position: Int) {
            val destination = contextMenuItems[position]

            // Each bind replaces the listener, so a recycled row always navigates to its current
            // destination.
            holder.rootView.setOnClickListener {
                Core.applicationCore.waitForNavigationLockAndRun {
                    Core.applicationCore.navigateTo(destination.target)
                }
            }

            // The text color and icon tint set in the state callback below override these theme
            // values whenever that callback runs.
            applyTheme(holder)

            // A new wrapper is created on every bind, tied to the adapter's lifecycle.
            WrapViewInConfiguration(holder.rootView, destination, lifecycle).setCustomUpdateState { nodeState ->
                holder.textView.text = nodeState.text
                holder.textView.setTextColor(NativeMapper.getColor(nodeState.color))
                holder.iconView.setImageResource(NativeMapper.getIcon(nodeState.icon))
                holder.iconView.applyDrawableColorTheme(nodeState.color)
            }
        }
    }

    class ContextMenuItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView : View = view
        /**
         * Both ids must exist in the item layout, or the !! throws during onCreateViewHolder.
         */
        val iconView: ImageView = view.findViewById(R.id.context_option_icon)!!
        val textView: TextView = view.findViewById(R.id.context_option_text)!!
    }
}
