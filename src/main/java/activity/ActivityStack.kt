/*
 * Tracks live activities in creation order as a lifecycle-callbacks singleton, so the newest
 * created and not yet destroyed one counts as current. Only creation and destruction change the
 * list, and the other callbacks do nothing. An older activity that is resumed again therefore does
 * not move back to the end.
 */
package activity

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The app's activities, newest last, kept by the lifecycle callbacks the App registers.
 */
class ActivityStack private constructor() : Application.ActivityLifecycleCallbacks {
    private val activities = mutableListOf<Activity>()

    fun getCurrentActivity(): Activity? = activities.lastOrNull()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        private val instance = ActivityStack()

        @JvmStatic
        fun getInstance() = instance
    }
}
