/*
 * Writes messages to Logcat under the Analytics tag at info or debug level.
 */
package util

import android.util.Log

object Analytics {
    private const val TAG = "Analytics"

    fun logInfo(message: String) {
        Log.i(TAG, message)
    }

    fun log(message: String) {
        Log.d(TAG, message)
    }
}
