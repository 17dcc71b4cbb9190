/*
 * Status bar height in pixels from the system dimen, or 0 when it is absent.
 */
package com.dreamlin.common

import android.app.Activity

object AlienScreeUtils {
    fun getStatusBarHeight(activity: Activity): Int {
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }
}
