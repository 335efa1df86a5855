/*
 * Per-page downloads keyed by file type, with a mutable callbackCalled flag.
 */
package com.velrotor.core.publication

class PageStatus(
    val page: Int,
    val downloadDataByFileType: Map<SpreadFileType, FileDownload>
) {
    var callbackCalled = false
}
