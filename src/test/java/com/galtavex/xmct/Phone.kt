package com.galtavex.xmct

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.permission.PermissionManager
import com.galtavex.xmct.business.splash.SplashActivity
import com.galtavex.xmct.global.GlobalInstance
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import server.StandInServer
import java.io.File
import java.nio.file.Files

/**
 * The phone's part for the tests and the start: the server stand-in, the launcher, the user's
 * taps, the answers of the permission dialog, the location fix and the clock.
 */
object Phone {
    var server: StandInServer? = null
    lateinit var data: File

    /**
     * Starts the server stand-in on a copy of [from] with [files] replaced, and resets what the
     * app keeps in memory across launches in one JVM.
     */
    fun boot(vararg files: Pair<String, String>, from: File = File("stubs/server/data")) {
        data = Files.createTempDirectory("data").toFile()
        from.copyRecursively(data, true)
        set(*files)
        server = StandInServer(data).start()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        PermissionManager.setSdkInitialized(false)
        PermissionManager.setAnalyticsInitialized(false)
        GlobalInstance.commonConfig = null
        SplashActivity.cancelReportTimer()
    }

    /** Replaces the server's answers: name to JSON. */
    fun set(vararg files: Pair<String, String>) = files.forEach { (name, json) -> File(data, "$name.json").writeText(json) }

    fun ok(data: String) = """{"code":0,"data":$data}"""

    fun shutdown() {
        SplashActivity.cancelReportTimer()
        server?.stop()
    }

    /** Launches what the manifest marks MAIN/LAUNCHER, as the phone's launcher does. */
    fun launch(extras: Intent.() -> Unit = {}): Activity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.apply(extras)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Runs the main looper while background work goes on, until [done] (at most 5 s) or for 0.5 s. */
    fun idle(done: (() -> Boolean)? = null) {
        val end = System.currentTimeMillis() + if (done == null) 500 else 5000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done?.invoke() == true) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Opens the activities the app has started, as the system does; returns the last one. */
    fun follow(): Activity? {
        var opened: Activity? = null
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return opened
            println("phone: opens $intent")
            if (intent.component == null) continue
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            opened = Robolectric.buildActivity(cls, intent).setup().get()
        }
    }

    /** Moves the phone's clock on by [millis]. */
    fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))

    /** The topmost window: a showing dialog, else the activity the app shows last. */
    fun top(): View {
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { return it.window!!.decorView }
        return activity().window.decorView
    }

    fun activity(): Activity = activity.ActivityStack.getInstance().getCurrentActivity()!!

    /** The texts shown in [root]. */
    fun texts(root: View = top()): List<String> = when {
        !root.isShown -> emptyList()
        root is TextView -> listOf(root.text.toString()).filter { it.isNotEmpty() }
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the shown view labelled [label] on the top window. */
    fun tap(label: String, root: View = top()) {
        find(root, label)?.performClick() ?: error("no \"$label\" in ${texts(root)}")
        idle()
    }

    private fun find(root: View, label: String): View? = when {
        !root.isShown -> null
        root is TextView && root.text.toString() == label -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), label) }
        else -> null
    }

    /** Answers the app's last permission request: [grant] all, or refuse them with or without [rationale]. */
    fun answerPermissions(activity: Activity, grant: Boolean, rationale: Boolean = false) {
        idle { shadowOf(activity).lastRequestedPermission != null }
        val permissions = shadowOf(activity).lastRequestedPermission!!.requestedPermissions
        var dialog = shadowOf(activity).nextStartedActivityForResult
        while (dialog.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS") dialog = shadowOf(activity).nextStartedActivityForResult
        if (grant) shadowOf(activity.application).grantPermissions(*permissions)
        permissions.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, rationale) }
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { if (grant) 0 else -1 }))
        idle()
    }

    /** The phone gets a location fix. */
    fun fix(latitude: Double, longitude: Double) {
        val context = RuntimeEnvironment.getApplication()
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        }
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        idle()
    }
}
