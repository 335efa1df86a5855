/*
 * Pairs a download URL with its destination path and a result flag.
 */
package com.velrotor.core.publication

data class FileDownload(val url: String, val destination: String) {
  /**
   * Declared in the body, so it is left out of equals, hashCode and copy.
   */
  var succeeded: Boolean? = null
}
