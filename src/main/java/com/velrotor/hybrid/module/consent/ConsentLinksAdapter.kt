/*
 * Shows consent links as HTML anchors built from each item's URL and name, tinted with the color
 * passed to applyTheme. A tap on a row navigates through the application core to a viewer built
 * from the item's URL, independent of the anchor markup. The color is read when a row binds, so
 * applyTheme affects only rows bound after it is called.
 */
package com.velrotor.hybrid.module.consent

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.core.ConsentLinkItem
import com.velrotor.core.Core
import com.velrotor.core.NavigationHelper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyLinkColor

class ConsentLinksAdapter(context: Context) :
    RecyclerView.Adapter<ConsentLinksAdapter.ConsentLinkViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var consentLinksList: List<ConsentLinkItem> = listOf()
    /**
     * Stays null until applyTheme runs; the null is passed on to applyLinkColor unchanged.
     */
    private var linkColor: String? = null

    fun setItems(newListOfItems: List<ConsentLinkItem>) {
        consentLinksList = newListOfItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConsentLinkViewHolder {
        val view = inflater.inflate(R.layout.consent_link_item, parent, false)
        return ConsentLinkViewHolder(view)
    }

    override fun getItemCount(): Int = consentLinksList.size

    override fun onBindViewHolder(holder: ConsentLinkViewHolder, position: Int) {
        val item = consentLinksList[position]
        val html = "<a href=\"${item.consentLinkUrl}\">${item.consentLinkName}</a>"

        // From API 24 onward the flagged overload is used with compact mode; older releases only
        // offer the single-argument form.
        holder.consentLinkTextView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
        } else {
            Html.fromHtml(html)
        }
        holder.consentLinkTextView.applyLinkColor(linkColor)
        holder.bind(item)
    }

    fun applyTheme(linkColorString: String?){
        linkColor = linkColorString
    }

    class ConsentLinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val consentLinkTextView: TextView = itemView.findViewById(R.id.consent_link_text_view)!!

        fun bind(item: ConsentLinkItem) {
            // The listener is replaced on each bind, so a recycled row always opens the URL of its
            // current item.
            consentLinkTextView.setOnClickListener {
                Core.applicationCore.navigateTo(NavigationHelper.buildViewerWWW(item.consentLinkUrl,"false"))
            }
        }
    }

}
