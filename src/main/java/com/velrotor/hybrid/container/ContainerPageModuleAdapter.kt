/*
 * Shows a vertical list of Module views, placing each one inside a holder's FrameLayout. New lists
 * go through submit into an AsyncListDiffer, which matches items by moduleId. getItemViewType
 * picks the layout with or without a title, and onCreateViewHolder inflates it and sets its side
 * margins. onBindViewHolder sizes the holder from the module's heightForWidth against the screen
 * width, applies the module's margins and theme, and attaches the module view. onViewRecycled
 * detaches it again, so the same module can later be added to another holder.
 */
package com.velrotor.hybrid.container

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.core.Core
import com.velrotor.core.util.ThemeColor
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ScreenUtility
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.applyBackgroundTheme

/**
 * modulePadding is in dp and is converted to pixels for each new holder.
 */
class ContainerPageModuleAdapter(val modulePadding: Int) :
    RecyclerView.Adapter<ContainerPageModuleAdapter.ModuleItemViewHolder>() {
    /**
     * Set from the parent in every onCreateViewHolder call; reading it before the first holder is
     * created throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    /**
     * Items are the same when their moduleId matches. Because areContentsTheSame always returns
     * true, a module kept under the same id never gets a change notification and is not rebound by
     * the diff.
     */
    object DIFF_CALLBACK : DiffUtil.ItemCallback<Module>() {
        override fun areItemsTheSame(oldItem: Module, newItem: Module): Boolean {
            return oldItem.moduleId == newItem.moduleId
        }

        override fun areContentsTheSame(oldItem: Module, newItem: Module): Boolean {
            return true
        }

    }

    /**
     * Holds the current list; submitList computes the diff off the main thread and sends the
     * resulting updates to this adapter.
     */
    val differ = AsyncListDiffer(this, DIFF_CALLBACK)

    /**
     * Linear scan that returns the first index with a matching moduleId, or -1 when none matches
     * or the list is empty.
     */
    fun getIndexOfModule(moduleId: String): Int {
        differ.currentList.forEachIndexed { index, module ->
            if (module.moduleId == moduleId) {
                return index
            }
        }
        return -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModuleItemViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(context)

        // getItemViewType returns 1 when the module has no title, so untitled modules get the
        // plain layout.
        val view = if (viewType == 1) { // No title
            inflater.inflate(R.layout.module, parent, false)
        } else {
            inflater.inflate(R.layout.module_with_title, parent, false)
        }


        // Apply the module padding as start and end margins around the module
        val modulePaddingPx = ScreenUtility.dpToPx(modulePadding).toInt()
        // Inflating with the RecyclerView as parent gives RecyclerView layout params, which are
        // MarginLayoutParams, so this cast holds.
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.marginStart = modulePaddingPx
        layoutParams.marginEnd = modulePaddingPx
        return ModuleItemViewHolder(view)
    }

    /**
     * 0 selects the titled layout and 1 the untitled one; onBindViewHolder checks the same value
     * to decide whether to set up the title.
     */
    override fun getItemViewType(position: Int): Int {
        val module = differ.currentList[position]
        if (module.title() != null) {
            return 0
        }
        return 1
    }

    override fun onBindViewHolder(holder: ModuleItemViewHolder, position: Int) {
        val module = differ.currentList[position]

        // The width comes from the system display metrics in dp, not from the RecyclerView's own
        // width.
        val screenWidth =
            ScreenUtility.pxToDp(Resources.getSystem().displayMetrics.widthPixels)
            .toInt()

        // The value returned by setupModuleTitleValues is added after the dp-to-pixel conversion
        // below, so it is treated as pixels.
        val heightHeader = if (getItemViewType(position) == 0) {
            module.setupModuleTitleValues(holder)
        } else {
            0
        }

        // Do module calculates and prepare parameters
        val moduleSize = module.heightForWidth(screenWidth)
        module.setLayoutSize(moduleSize)

        val holderLayoutParams = holder.rootView.layoutParams as ViewGroup.MarginLayoutParams

        // A non-negative height is in dp. -1 means match parent, and -2 means wrap content for
        // both the holder and its inner frame. Any other negative value leaves the height from the
        // holder's previous bind unchanged.
        if (moduleSize.height >= 0) {
            // set height based on module
            holderLayoutParams.height =
                (ScreenUtility.dpToPx(moduleSize.height)+heightHeader).toInt()
        } else if (moduleSize.height == -1) {
            // set height to match parent
            holderLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else if (moduleSize.height == -2) {
            // set height to match content
            holderLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.moduleView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        // set Margins based on parameters from configuration
        holderLayoutParams.setMargins(
            ScreenUtility.dpToPx(module.moduleLeftMargin()).toInt(),
            ScreenUtility.dpToPx(module.moduleTopMargin()).toInt(),
            ScreenUtility.dpToPx(module.moduleRightMargin()).toInt(),
            ScreenUtility.dpToPx(module.moduleBottomMargin()).toInt() + module.internalBottomMargin
        )

        // Add the module's view to holder's FrameLayout
        val parent = module.parent
        // addView throws IllegalStateException for a child that already has a parent, so the
        // module's old parent is emptied first.
        if (parent != null) {
            Core.log("**** WARNING ContainerPage attempt to add module: ${module.moduleId} with existing parent")
            (parent as ViewGroup).removeAllViews()
        }
        // The theme is applied before the background colour is read from the module.
        module.applyTheme()
        val bgColor = module.module.getThemeColor(ThemeColor.MODULE_BACKGROUND)
        holder.rootView.applyBackgroundTheme(bgColor)
        holder.moduleView.addView(module)
    }

    /**
     * Runs the block at once when called on the main thread; otherwise it posts the block to the
     * main looper to run later.
     */
    fun runOnMainLoop(run: () -> Unit) {
        if (!Looper.getMainLooper().isCurrentThread) {
            Handler(Looper.getMainLooper()).post {
                run()
            }
        } else {
            run()
        }
    }

    override fun onViewRecycled(holder: ModuleItemViewHolder) {
        super.onViewRecycled(holder)
        // Removing the module here frees it to be added to whichever holder binds it next.
        holder.moduleView.removeAllViews()
    }

    fun submit(modulesList: List<Module>) {
        differ.submitList(modulesList)
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    class ModuleItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = view
        /**
         * Null when the inflated layout has no view with this id.
         */
        val moduleTitle: TextView? = view.findViewById<TextView>(R.id.module_title)
        val moduleActionButton: AppCompatButton? =
            view.findViewById<AppCompatButton>(R.id.module_action_button)
        /**
         * Both layouts must contain module_view; otherwise the !! throws a NullPointerException.
         */
        val moduleView: FrameLayout = view.findViewById<FrameLayout>(R.id.module_view)!!
    }
}
