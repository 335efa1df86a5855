/*
 * Expands one server hotspot into page hotspots, one per contour, and appends each to the shared
 * mutable list the adder was built with. The caller passes a factory that decides the concrete
 * hotspot type, for example an article or URL hotspot.
 */
package com.velrotor.core

import com.velrotor.core.publication.PageHotspot
import com.velrotor.core.publication.Rectangle
import com.velrotor.core.serverapi.Spread

internal class ContourHotspotAdder(
        private val pageHotspots: MutableList<PageHotspot>,
) : (Int, Spread.Response.Hotspot, (PageHotspot.Properties)->PageHotspot) -> Unit {
    override fun invoke(pageNumber: Int,hotspot:Spread.Response.Hotspot, factoryMethod:(PageHotspot.Properties)->PageHotspot) {
        hotspot.getAllContours().forEach { contour->
            val contourBox = Rectangle.boundingBoxFromPath(contour.path)
            // A contour whose path yields no bounding box is skipped and adds nothing.
            if (contourBox != null) {

                val props = PageHotspot.Properties(
                        page = pageNumber,
                        zPosition = hotspot.zPosition,
                        boundingBox = contourBox, contour = contour.path, label = hotspot.label)
                pageHotspots.add(
                        factoryMethod(props))
            }
        }
    }
}
