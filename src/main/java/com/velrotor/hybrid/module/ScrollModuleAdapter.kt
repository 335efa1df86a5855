/*
 * Shows a list of module views in a RecyclerView, one frame per row, and keeps that list in step
 * with submitted lists through an AsyncListDiffer that matches modules by moduleId. Each module is
 * itself a View, so binding first detaches it from any earlier parent, then adds it to the row's
 * frame, fills in title values for titled rows, and sizes the grid cell from the module's dp
 * layout size. Recycling empties the frame again so the same module can be bound in another row.
 * The RecyclerView must use a GridLayoutManager, since sizing casts the cell's layout params to
 * that type.
 */
package com.velrotor.hybrid.module

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.core.Core
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import com.velrotor.hybrid.container.ContainerPageModuleAdapter

class ScrollModuleAdapter(
    val scrollDirection: Int
) : RecyclerView.Adapter<ModuleViewHolder>() {

    /**
     * Set in onCreateViewHolder; being lateinit, reading it before the first view holder is
     * created throws.
     */
    lateinit var context: Context

    val differ = AsyncListDiffer<Module>(this, DIFF_CALLBACK)

    /**
     * Items match by moduleId, and contents always count as equal, so a kept module is never
     * rebound as changed: diffs produce only inserts, removals and moves.
     */
    object DIFF_CALLBACK : DiffUtil.ItemCallback<Module>() {
        override fun areItemsTheSame(oldItem: Module, newItem: Module): Boolean =
            oldItem.moduleId == newItem.moduleId

        override fun areContentsTheSame(oldItem: Module, newItem: Module): Boolean =
            true
    }

    // View type 0 is a module with a title, which shows above it as on a container page.
    override fun getItemViewType(position: Int): Int = if (differ.currentList[position].title() != null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModuleViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(if (viewType == 0) R.layout.module_with_title else R.layout.module, parent, false)
        return ModuleViewHolder(view)
    }

    /**
     * Empties the row frame so the module no longer has this frame as parent when it is bound
     * again elsewhere.
     */
    override fun onViewRecycled(holder: ModuleViewHolder) {
        super.onViewRecycled(holder)
        with(holder.moduleView) { removeAllViews() }
    }

    /**
     * The diff runs in the background, so currentList, and with it getItemCount and
     * getIndexOfModule, show the new list only once the diff is dispatched.
     */
    fun submit(list: List<Module>) {
        differ.submitList(list)
    }

    override fun getItemCount(): Int = differ.currentList.size

    /**
     * Returns -1 when no module has this id, and the first match when several do.
     */
    fun getIndexOfModule(moduleId: String): Int {
        val index = differ.currentList.indexOfFirst { it.moduleId == moduleId }
        return index
    }

    /**
     * Uses the system display density, not the context's, and truncates: 3 dp at density 2.625
     * gives 7.875, so 7 px.
     */
    private fun dpToPx(dp: Int): Int {
        val metrics = Resources.getSystem().displayMetrics
        return (dp * metrics.density).toInt()
    }

    override fun onBindViewHolder(holder: ModuleViewHolder, position: Int) {
        val module = differ.currentList[position]

        // A View can have only one parent, so addView would fail if the module were still in an
        // old frame; clearing that parent removes all its children, not only this module.
        if (module.parent != null) {
            Core.errorLog("ScrollModule attempt to add module: ${module.moduleId} with existing parent")
            with(module.parent) {
                this as ViewGroup
                removeAllViews()
            }
        }

        holder.moduleView.addView(module)
        // Titled rows reuse the container page's holder type so the module fills its title the
        // same way it does on a container page.
        if (holder.itemViewType == 0) module.setupModuleTitleValues(ContainerPageModuleAdapter.ModuleItemViewHolder(holder.rootView))
        adjustSizes(holder.moduleView, module)
    }

    fun adjustSizes(moduleView: FrameLayout, module: Module) {

        val size = module.layoutSize()
        // Under a title the module's view sits inside the row, which is the grid's cell.
        val cell = if (moduleView.layoutParams is GridLayoutManager.LayoutParams) moduleView else moduleView.parent as View
        // In a vertical list a module whose height is WRAP_CONTENT keeps a wrapping height; in
        // every other case both sides are fixed, e.g. 160 x 90 dp at density 2 gives 320 x 180 px.
        with(cell.layoutParams as GridLayoutManager.LayoutParams)
        {
            if (module.moduleHeight() == ViewGroup.LayoutParams.WRAP_CONTENT && scrollDirection == RecyclerView.VERTICAL) {
                width = dpToPx(size.width)
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            else {
                width = dpToPx(size.width)
                height = dpToPx(size.height)
            }
        }

        // Internal margins become the module's own padding, converted to px.
        val internalLeftMargin = dpToPx(module.internalLeftMargin)
        val internalTopMargin = dpToPx(module.internalTopMargin)
        val internalRightMargin = dpToPx(module.internalRightMargin)
        val internalBottomMargin = dpToPx(module.internalBottomMargin)

        // Compares in px, so padding is set only when at least one side differs from what the
        // module already has.
        if (internalRightMargin != module.paddingRight ||
            internalBottomMargin != module.paddingBottom ||
            internalLeftMargin != module.paddingLeft ||
            internalTopMargin != module.paddingTop
        ) {
            module.setPadding(
                internalLeftMargin,
                internalTopMargin,
                internalRightMargin,
                internalBottomMargin
            )
        }
    }
}
