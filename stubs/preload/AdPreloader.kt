package preload

import android.util.Log

/** Stand-in for the ad SDK's preloader (the ad network is not rebuilt): there is nothing to fetch. */
object AdPreloader {
    fun preload(splash: Boolean, from: String) {
        Log.i("AdPreloader", "preload splash=$splash from $from")
    }
}
