package listener

/** Stand-in for the ad SDK's callback (the ad network is not rebuilt). */
open class AdCallback {
    open fun onAdShow() {}

    open fun onAdClose() {}
}
