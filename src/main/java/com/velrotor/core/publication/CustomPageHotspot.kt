/*
 * A page hotspot of type CUSTOM whose content is the caller-supplied customValue string.
 */
package com.velrotor.core.publication

class CustomPageHotspot(properties: PageHotspot.Properties, val customValue: String) : PageHotspot(properties) {
  override val type: Type
    get() = Type.CUSTOM

  override val content: String
    get() = customValue
}
