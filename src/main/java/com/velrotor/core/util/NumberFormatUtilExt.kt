package com.velrotor.core.util

/**
 * Importing these lets callers write 123.zeroPad(10) and get "0000000123", with the same rules as
 * NumberFormatUtil.
 */
internal object NumberFormatUtilExt {
  /**
   * Zero pads an [Int] value as [String] of [length].
   *
   * For example, given [Int] value `123` and [length] `10`, the result [String] value will be `"0000000123"`.
   */
  fun Int.zeroPad(length: Int) = NumberFormatUtil.zeroPad(this, length)

  /**
   * Zero pads a [Long] value as [String] of [length].
   *
   * For example, given [Long] value `123` and [length] `10`, the result [String] value will be `"0000000123"`.
   */
  fun Long.zeroPad(length: Int) = NumberFormatUtil.zeroPad(this, length)
}
