package app.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.env.EnvConfig
import com.dreamlin.device.DeviceInfo
import com.galtavex.xmct.application.App
import com.tencent.bugly.crashreport.CrashReport

/** Starts the SDKs the app carries. */
object SdkInitializer {
    /**
     * Null until preInit runs; init passes whatever is stored here.
     */
    private var strategy: CrashReport.UserStrategy? = null

    fun preInit(context: Context?) {
        // The channel comes from DeviceInfo, so DeviceInfo.init must run first or the channel is
        // empty.
        strategy = CrashReport.UserStrategy(context ?: App.getContext()).apply { setAppChannel(DeviceInfo.getChannel()) }
    }

    /** Starts crash reporting, then calls [callback] on the main thread. */
    fun init(context: Context?, callback: () -> Unit) {
        // Debug mode is on only when the server is on localhost.
        CrashReport.initCrashReport(context ?: App.getContext(), "xmct", EnvConfig.isTest(), strategy)
        // Posted, so the callback runs after the current main-thread work, even when init itself
        // runs on the main thread.
        Handler(Looper.getMainLooper()).post(callback)
    }
}
