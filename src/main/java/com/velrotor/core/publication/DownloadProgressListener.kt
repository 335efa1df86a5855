package com.velrotor.core.publication

interface DownloadProgressListener {
  fun fileHandled(succeeded: Boolean, count: Int, total: Int)

  /**
   * Page is ready to show; [fileByType] holds its files by type.
   */
  fun pageReady(page: Int, fileByType: Map<SpreadFileType, String>)
  fun pageFailed(page: Int)

  fun enqueued()
  fun databasePopulated()
  fun fileDownloadStarted(pageDownloadController: PageDownloadController)
  fun fileDownloadFinished(pageDownloadedResult: PagesDownloadedResult)

  interface PagesDownloadedResult {
    // Maps each page number to its files by type, or to null when the page is not ready.
    val fileByTypeByReadyPage: Map<Int, Map<SpreadFileType, String>?>

    val succeeded: Boolean

    class None(override val fileByTypeByReadyPage: Map<Int, Map<SpreadFileType, String>?>) : PagesDownloadedResult {
      override val succeeded = false
    }

    // Some reports false just like None; only All reports success.
    class Some(override val fileByTypeByReadyPage: Map<Int, Map<SpreadFileType, String>?>) : PagesDownloadedResult {
      override val succeeded = false
    }

    /** All pages are ready */
    class All(override val fileByTypeByReadyPage: Map<Int, Map<SpreadFileType, String>?>) : PagesDownloadedResult {
      override val succeeded = true
    }
  }
}
