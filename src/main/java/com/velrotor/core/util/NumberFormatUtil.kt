/*
 * Left-pads numbers with zeros; values already longer come back unshortened.
 */
package com.velrotor.core.util

internal object NumberFormatUtil {
  fun zeroPad(value: Int, length: Int): String = value.toString().padStart(length, '0')

  fun zeroPad(value: Long, length: Int): String = value.toString().padStart(length, '0')
}
