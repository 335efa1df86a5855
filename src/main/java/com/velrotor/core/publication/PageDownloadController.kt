/*
 * Lets callers stop, pause or resume a page download and reprioritize a page.
 */
package com.velrotor.core.publication

interface PageDownloadController {
  fun stopDownload()
  fun pauseDownload()

  fun resumeDownload()

  fun prioritizePage(page: Int, direction: PagePriorityDirection)
}
