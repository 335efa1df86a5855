/*
 * Feeds a RecyclerView with up to maxItems navigation destinations and keeps the selected tab in
 * step with navigation paths. Each row is bound through a WrapViewInConfiguration whose state
 * callback repaints title, icon and tint, and a click hands the item's target to the application
 * core. updateSelectedStateForPath matches a path against destination targets and passes the index
 * of the match to updateRuntimeState. That method writes the index to the BottomBarSelection
 * runtime state and records whether the first tab is selected.
 */
package com.velrotor.hybrid.module.navigationBar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.core.Core
import com.velrotor.core.Navigation
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.ui.WrapViewInConfiguration

class BottomBarAdapter(private val lifecycle: Lifecycle, private val navigation: Navigation, maxItems : Int) :
    RecyclerView.Adapter<BottomBarAdapter.BottomBarItemViewHolder>()  {

    /**
     * Holds only the first maxItems destinations, so a destination index can be larger than the
     * last index in this list.
     */
    private val bottomBarItems: MutableList<Navigation.Destination> = mutableListOf()

    /**
     * Set only by updateRuntimeState and read through isFirstItemSelected.
     */
    private var firstItemSelected = false

    /**
     * Assigned in onCreateViewHolder, so reading it before the first holder is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    init {
        navigation.destinations.take(maxItems).forEach {
            bottomBarItems.add(it)
        }
    }

    inner class BottomBarItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView: View = view
        val bottomBarImage: ImageView = view.findViewById(R.id.bottom_bar_item_image)!!
        val bottomBarTitle: TextView = view.findViewById(R.id.bottom_bar_item_title)!!
        var wrapView: WrapViewInConfiguration? = null


        fun bind(item: Navigation.Destination, lifecycle: Lifecycle) {
            val wrap = WrapViewInConfiguration(rootView, item, lifecycle)
            // Runs whenever the wrapper reports a state, copying its text, color and icon onto the
            // row.
            wrap.setCustomUpdateState {
                bottomBarTitle.text = it.text
                val color = NativeMapper.getColor(it.color)
                bottomBarImage.setColorFilter(color)
                bottomBarTitle.setTextColor(color)
                bottomBarImage.setImageResource(NativeMapper.getIcon(it.icon));
            }
            wrapView = wrap
            rootView.setOnClickListener {
                Core.applicationCore.navigateTo(item.target)
            }

            // each item takes an equal share of the screen width
            val metrics = itemView.context.resources.displayMetrics
            // With 1080 pixels and 4 items, each row gets 270 pixels.
            val width = metrics.widthPixels / itemCount

            val marginLayoutParam = itemView.layoutParams as RecyclerView.LayoutParams
            marginLayoutParam.width = width
            itemView.layoutParams = marginLayoutParam


        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BottomBarItemViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.navigation_bar_bottom_item, parent, false)
        return BottomBarItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: BottomBarItemViewHolder, position: Int) {
        val item: Navigation.Destination = bottomBarItems[position]

        holder.bind(item, lifecycle)

        //the first item is shown in its selected state, set even before the wrapper updates it
        if(position==0){
            // Paints the SELECTED state right after bind, so the first tab looks selected before
            // any state update arrives.
            val state = item.getState(Navigation.StateType.SELECTED)
            val color = NativeMapper.getColor(state.color)
            holder.bottomBarImage.setImageResource(NativeMapper.getIcon(state.icon))
            holder.bottomBarImage.setColorFilter(color)
            holder.bottomBarTitle.text = state.text
            holder.bottomBarTitle.setTextColor(color)
        }

    }

    override fun onViewRecycled(holder: BottomBarItemViewHolder) {
        // Calls unwrap on the wrapper created in bind before the holder is reused for another
        // item.
        holder.wrapView?.unwrap()
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int {
        return bottomBarItems.size
    }

    fun selectFirstItem(){
        if(bottomBarItems.isNotEmpty()){
            val item = bottomBarItems[0]
            if(item.not_selectable)
                ;
        }
    }

    /**
     * Returns the second item's target when it is one of these five targets; otherwise, or with
     * fewer than two items, it returns an empty string.
     */
    fun shouldGoBackInCustomWebView() : String {
        if(bottomBarItems.count() > 1){
                when (bottomBarItems[1].target){
                    ".immoWebModule.back" -> return ".immoWebModule.back"
                    ".karriereWebModule2.back" -> return ".karriereWebModule2.back"
                    ".podcastWebModule.back" -> return ".podcastWebModule.back"
                    ".karriereWebModule.back" -> return ".karriereWebModule.back"
                    ".snWebModule.back" -> return ".snWebModule.back"
                }
        }

        return ""
    }


    fun updateSelectedStateForPath(navigationPath: String) {
        //paths prefixed with Viewer, Application or Debug are ignored
        val pre = navigationPath.substringBefore(':', "")

        if (listOf("Viewer", "Application", "Debug").contains(pre))
            return


        //strip the leading segment of the path one at a time until a destination target matches;
        //a leading '.' on a target is ignored when comparing

        var currentNavigationPath = navigationPath
        // For the path "a.b.c", the loop tries "a.b.c", then "b.c", then "c", and stops once the
        // path is empty.
        while (currentNavigationPath.isNotEmpty()) {
            var index = 0
            // The index counts over all destinations, not only the items shown, so a match past
            // maxItems gives an index beyond the bar.
            for (item in navigation.destinations) {
                var target = when {
                    // A target ".b.c" is compared as "b.c".
                    item.target.firstOrNull() != null && item.target.firstOrNull() == '.' -> {
                        item.target.substringAfter('.')
                    }
                    else -> item.target
                    }

                if (target == currentNavigationPath && !item.not_selectable)
                {
                    //got a hit
                    updateRuntimeState(index)
                    return
                }
                index++
            }

            // With no dot left this yields an empty string, which ends the loop.
            currentNavigationPath = currentNavigationPath.substringAfter('.', "")
        }

    }

    fun updateRuntimeState(selectedBottomBarIndex: Int){
        if(bottomBarItems.isEmpty()){
            return
        }


        firstItemSelected = selectedBottomBarIndex == 0

        // With 4 items shown, index 5 gives "true" and index 3 gives "false".
        val moreOptionSelected = when {
            selectedBottomBarIndex > bottomBarItems.size-1 -> "true"
            else -> "false"
        }

        val values = mapOf("SelectedBottomBarIndex" to selectedBottomBarIndex, "MoreOptionSelected" to moreOptionSelected)
        Core.applicationCore.writeRuntimeStateValue("BottomBarSelection", values)
    }

    fun isFirstItemSelected() = firstItemSelected

}
