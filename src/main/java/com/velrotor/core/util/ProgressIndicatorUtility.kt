package com.velrotor.core.util

import com.velrotor.core.Core

class ProgressIndicatorUtility {
  companion object {
    /**
     * Toggles progress indicator visible.
     *
     * @param show is true if you want to show the indicator (and false if you want to hide it).
     */
    fun toggleProgressIndicator(show: Boolean) {
      // The flag is sent as the text true or false inside a navigation route string.
      Core.applicationCore.navigateTo("Application:toggleProgress(show=$show)")
    }
  }
}
