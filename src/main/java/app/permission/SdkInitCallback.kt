package app.permission

import com.galtavex.xmct.business.splash.SplashActivity

/** Once the SDKs are up, the online report may start. */
class SdkInitCallback : () -> Unit {
    /**
     * Fits SdkInitializer.init's callback, which that method posts to the main thread.
     */
    override fun invoke() = SplashActivity.startReportTimer()
}
