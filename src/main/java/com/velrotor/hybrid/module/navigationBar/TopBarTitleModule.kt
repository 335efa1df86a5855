/*
 * Fills a top-bar header with either a logo or a text title, chosen from the configuration.
 * attached posts its work to the main looper and reads "Header.LogoId". A non-blank id resolves an
 * icon through NativeMapper and hides the text. Otherwise "Header.Title" is shown and the logo
 * hidden. super.attached runs only after the views are filled in.
 */
package com.velrotor.hybrid.module.navigationBar

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.ConfigurationAccessor
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.applyFontTheme

class TopBarTitleModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle?): Module(container, moduleId, context, lifecycle){

    companion object {
        const val MODULE_TYPE = "TopBarTitle"
    }

    private val headerFont = "universe_header"
    private val headerColor = "top_bar_element_color"
    private val moduleLayout: View = inflate(context, R.layout.navigation_bar_top_title, this)
    private val titleView: TextView = moduleLayout.findViewById(R.id.topbar_title)!!
    private val logoView: ImageView = moduleLayout.findViewById(R.id.topbar_logo)!!

    override fun themeProperties() = listOf(headerFont,headerColor)

    override fun attached(){
        Handler(Looper.getMainLooper()).post {
            val logoId = (module as ConfigurationAccessor).getPropertyString("Header.LogoId")
            // isNotBlank sends a whitespace-only id to the text title branch.
            if(logoId.isNotBlank()) {
                logoView.setImageResource(NativeMapper.getIcon(logoId))
                logoView.visibility = View.VISIBLE
                titleView.visibility = View.GONE
            } else {
                val titleText = (module as ConfigurationAccessor).getPropertyString("Header.Title")
                titleView.text = titleText
                logoView.visibility = View.GONE
                titleView.visibility = View.VISIBLE
            }
            super.attached()
        }
    }
    override fun applyTheme() {
        super.applyTheme()
        val theme = module.getThemeFont(headerFont,headerColor)
        // Only the text view is themed; the logo keeps its drawable as is.
        titleView.applyFontTheme(theme)
    }
}
