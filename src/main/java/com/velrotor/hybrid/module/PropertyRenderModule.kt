/*
 * Lists every module property as a one-line "name: value" label in a grid. attached() calls the
 * base class first and then schedules one render, keyed by moduleId, on the configuration core's
 * next clean loop. The render is posted to the main looper because it touches views. The layout is
 * inflated on the first render and reused after that. Each render gives the module a random
 * translucent background, and each label whose name is in the highlight list gets its own random
 * tint.
 */
package com.velrotor.hybrid.module

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.R
import kotlin.random.Random

class PropertyRenderModule(
    containerPage: ApplicationCoreModuleContainerUXInterface,
    moduleId: String,
    context: Context,
    lifecycle: Lifecycle?
) : Module(containerPage, moduleId, context, lifecycle) {
    companion object {
        const val MODULE_TYPE = "PropertyRender";
    }

    lateinit var gridLayout: GridLayout
    override fun title(): String {
        return "PropertyRender ${module.getPropertyString("Title", "")}"
    }

    override fun attached() {
        super.attached()
        Core.configurationCore.runOnceOnNextCleanLoop(moduleId) {
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                // This guard stops a repeated attach from inflating the layout a second time.
                if (!this::gridLayout.isInitialized) {
                    inflate(context, R.layout.property_render_module, this)
                    gridLayout = findViewById(R.id.grid_layout)!!
                }
                // Passing every property name as the highlight list means every label is tinted on
                // this path.
                renderModule(module.listProperties())
            }

        }
    }

    fun renderModule(hightlight: List<String>) {
        // Alpha is 40 out of 255. Each colour channel is drawn from 50 to 199, because the upper
        // bound of nextInt is exclusive.
        setBackgroundColor(
            Color.argb(
                40,
                Random.nextInt(50, 200),
                Random.nextInt(50, 200),
                Random.nextInt(50, 200)
            )
        )

        // Clearing first stops repeated renders from adding duplicate labels.
        gridLayout.removeAllViews()
        for (i in module.listProperties().toMutableList()) {
            // Newlines become spaces, so a multi-line value still fits the single line the label
            // allows.
            var l = createLabel("$i: ${module.getPropertyString(i, "").replace("\n", " ")}")
            if (hightlight.contains(i)) {
                l.setBackgroundColor(
                    Color.argb(
                        60,
                        Random.nextInt(50, 200),
                        Random.nextInt(50, 200),
                        Random.nextInt(50, 200)
                    )
                )
            }
            gridLayout.addView(l)

        }
    }

    fun createLabel(label: String): TextView {
        val tv = TextView(context)
        tv.maxLines = 1
        tv.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        tv.text = label
        return tv
    }

}
