package util

import android.util.Log

/** The app's own log of what it does. */
object Analytics {
    private const val TAG = "Analytics"

    fun logInfo(message: String) {
        Log.i(TAG, message)
    }

    fun log(message: String) {
        Log.d(TAG, message)
    }
}
