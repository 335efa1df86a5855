/*
 * Extension functions that style views from theme values given as strings. NativeMapper turns font
 * names and color strings into typefaces and color ints, and each function applies them to one
 * part of a view: text, links, background, drawable, switch track or a two-layer background. The
 * font functions catch and log any exception, and the tint functions log when the drawable they
 * need is absent or of another type.
 */
package com.velrotor.hybrid

import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat

import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.shape.MaterialShapeDrawable
import com.velrotor.core.Core

fun TextView.applyFontTheme(fontTheme: Map<String, String?>?) {
    try {
        // A null theme becomes an empty map, so every key lookup yields null and NativeMapper
        // receives null for font and color.
        val fontDict = fontTheme ?: emptyMap()

        val typeFace = NativeMapper.getFont(context, fontDict["fontFace"])
        // Size and spacing parse leniently: "14" gives 14f, applied in scaled pixels, while a
        // missing or non-numeric value gives null and leaves that property unchanged.
        val textSize = fontDict["size"]?.toFloatOrNull()
        val lineSpacing = fontDict["spacing"]?.toFloatOrNull()
        val fontColor = NativeMapper.getColor(fontDict["color"])

        //set the style
        setTypeface(typeFace)
        setTextColor(fontColor)

        textSize?.also {
            setTextSize(textSize)
        }

        lineSpacing?.also {
            // The spacing is extra pixels added to each line, with the line-height multiplier kept
            // at 1.
            setLineSpacing(lineSpacing, 1f)
        }
    } catch (e: Exception) {
        Core.log("applyFontTheme: ${e.message} - $e")
    }
}

fun TextView.applyFontColor(color: String?) {
    val fontColor = NativeMapper.getColor(color)
    setTextColor(fontColor)
}

fun TextView.applyLinkColor(color: String?) {
    val linkColor = NativeMapper.getColor(color)
    setLinkTextColor(linkColor)
}

fun Button.applyFontTheme(fontTheme: Map<String, String?>?) {
    try {
        val fontDict = fontTheme ?: emptyMap()

        val typeFace = NativeMapper.getFont(context, fontDict["fontFace"])
        // Unlike the TextView version, size and spacing are parsed with toFloat, so a value like
        // "abc" throws NumberFormatException; the catch logs it after typeface and color were
        // already set.
        val textSize = fontDict["size"]
        val lineSpacing = fontDict["spacing"]
        val fontColor = NativeMapper.getColor(fontDict["color"])

        //set the style
        setTypeface(typeFace)
        setTextColor(fontColor)

        textSize?.also {
            setTextSize(textSize.toFloat())
        }

        lineSpacing?.also {
            setLineSpacing(lineSpacing.toFloat(), 1f)
        }
    } catch (e: Exception) {
        Core.log("applyFontTheme: ${e.message} - $e")
    }
}

fun View.applyBackgroundTheme(color: String?) {
    // Apply background color to the view
    if (background != null) {
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // views sharing the same drawable resource. Without a background, the color becomes a
        // plain background instead.
        background.mutate().setTint(NativeMapper.getColor(color))
    } else {
        setBackgroundColor(NativeMapper.getColor(color))
    }
}

fun ImageView.applyDrawableColorTheme(color: String?) {
    // Nothing happens when no drawable is set.
    if (drawable != null) {
        drawable.mutate().setTint(NativeMapper.getColor(color))
    }
}

fun ImageView.applyColorFilterTheme(color: String?) {
    setColorFilter(NativeMapper.getColor(color))
}

fun ImageView.applyTintTheme(color: String?) {
    if (this.drawable != null) {
        DrawableCompat.setTint(this.drawable, NativeMapper.getColor(color))
    } else {
        Core.log("Error: no drawable is set on object($id to apply tint to")
    }
}

fun ConstraintLayout.applyTintTheme(color: String?) {
    if (this.background != null) {
        DrawableCompat.setTint(this.background, NativeMapper.getColor(color))
    } else {
        Core.log("Error: no drawable is set on the background of object($id to apply tint to")
    }
}

fun MaterialSwitch.applyTintTheme(color: String?) {
    // The !! throws when no track drawable is set; the log branch runs only when a track exists
    // but is not a MaterialShapeDrawable. SRC_IN replaces the track's pixels with the color while
    // keeping its shape, and invalidate() requests a redraw.
    val track = this.trackDrawable!!
    if (track is MaterialShapeDrawable) {
        trackDrawable?.setColorFilter(
            NativeMapper.getColor(color),
            PorterDuff.Mode.SRC_IN
        )
        this.invalidate()
    } else {
        Core.log("Error: no drawable is set on the track of object($id to apply tint to")
    }
}


fun ConstraintLayout.applyBodyAndStroke(bodyColor: String?, strokeColor: String?){
    // Layer 0 gets the body color and layer 1 the stroke color, so the background needs at least
    // two layers in that order; any other background type is only logged.
    if(background is LayerDrawable) {
        val layerDrawable = background as LayerDrawable
        layerDrawable.getDrawable(0).setTint(NativeMapper.getColor(bodyColor))
        layerDrawable.getDrawable(1).setTint(NativeMapper.getColor(strokeColor))
    }else{
        Core.log("The supplied drawable given on the view is not a layerDrawable")
    }
}
