package launcher

import android.app.Activity
import com.galtavex.xmct.application.App
import track.TrackLogger

object Launcher {
    /** Marks the user as locked before the market version opens from [activity]. */
    fun prepareMarket(activity: Activity) {
        App.isLockUser = true
        // The value logged is the activity's simple class name, for example "SplashActivity".
        TrackLogger.logKeyValue("进入锁区包", activity.javaClass.simpleName)
    }
}
