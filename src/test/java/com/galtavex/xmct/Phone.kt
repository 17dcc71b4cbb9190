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
import org.cocos2dx.javascript.AppActivity
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import server.StandInServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

// The phone's part for the tests and the start: the server stand-in, the launcher, the user's
// taps, the permission dialog's answers, the location fix and the clock.

var server: StandInServer? = null
lateinit var data: File

/** Starts the server stand-in on a copy of [from] with [files] replaced; resets the app's memory of earlier runs. */
fun boot(vararg files: Pair<String, String>, from: File = File("stubs/server/data")) {
    // Stops the previous test's server before a new one takes its place.
    server?.stop()
    // A fresh temp copy per boot, so serve() never touches the stub directory.
    data = Files.createTempDirectory("data").toFile()
    from.copyRecursively(data, true)
    // Replacements are written before the start, so the first request already sees them.
    serve(*files)
    server = StandInServer(data).start()
    // Gives every media source a length of 1000 ms, so the shadow player can prepare whatever the
    // app opens.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    // Statics survive between tests in one JVM, so they are reset here.
    PermissionManager.setSdkInitialized(false)
    PermissionManager.setAnalyticsInitialized(false)
    GlobalInstance.commonConfig = null
    SplashActivity.cancelReportTimer()
}

/** Replaces the server's answers: name to JSON. */
fun serve(vararg files: Pair<String, String>) = files.forEach { (name, json) -> File(data, "$name.json").writeText(json) }

/**
 * For example, ok("true") gives {"code":0,"data":true}.
 */
fun ok(data: String) = """{"code":0,"data":$data}"""

fun shutdown() {
    SplashActivity.cancelReportTimer()
    server?.stop()
}

private fun open(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** Opens the game's activity, as the game starts. */
fun game() = Robolectric.buildActivity(AppActivity::class.java).setup()

/** Launches what the manifest marks MAIN/LAUNCHER, as the phone's launcher does. */
fun launch(extras: Intent.() -> Unit = {}): Activity {
    val context = RuntimeEnvironment.getApplication()
    // The intent the manifest marks as the launcher. extras are applied on top.
    return open(context.packageManager.getLaunchIntentForPackage(context.packageName)!!.apply(extras))
}

/** Opens the activities the app has started, as the system does; returns the last one. */
fun follow(wait: Boolean = true): Activity? {
    // Waits until at least one activity has been started.
    if (wait) idle { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
    var opened: Activity? = null
    while (true) {
        // Drains the queue. Intents without a component are printed but not opened.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return opened
        println("phone: opens $intent")
        if (intent.component != null) opened = open(intent)
    }
}

/** Runs the main looper while background work goes on, until [done] (at most 5 s) or for 0.5 s. */
fun idle(done: (() -> Boolean)? = null) {
    // 500 ms without done, or up to 5 s with it. Returns early once done holds.
    val end = System.currentTimeMillis() + if (done == null) 500 else 5000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (done?.invoke() == true) return
        // The sleep lets background threads progress between looper runs.
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
}

/** Moves the phone's clock on. */
fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** The topmost window: a showing dialog, else the newest activity. */
fun top(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity().window.decorView

fun activity(): Activity = activity.ActivityStack.getInstance().getCurrentActivity()!!

fun texts(root: View = top()): List<String> = views(root).mapNotNull { (it as? TextView)?.text?.toString()?.ifEmpty { null } }

/**
 * Hidden views and their children are skipped, so texts and tap see only what is shown.
 */
private fun views(root: View): List<View> = if (!root.isShown) emptyList()
    else listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/** Taps the shown view labelled [label] on the top window. */
fun tap(label: String) {
    val root = top()
    // Takes the first exact match. Without one it throws, listing the shown texts.
    views(root).firstOrNull { (it as? TextView)?.text?.toString() == label }?.performClick() ?: error("no \"$label\" in ${texts(root)}")
    idle()
}

/** Answers the app's last permission request: [grant] all, or refuse with or without [rationale]. */
fun answerPermissions(activity: Activity, grant: Boolean, rationale: Boolean = false) {
    idle { shadowOf(activity).lastRequestedPermission != null }
    val permissions = shadowOf(activity).lastRequestedPermission!!.requestedPermissions
    var dialog = shadowOf(activity).nextStartedActivityForResult
    // Skips other activities started for a result until the permission dialog is reached.
    while (dialog.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS") dialog = shadowOf(activity).nextStartedActivityForResult
    // Permissions are granted before the result arrives, so the app's checks agree with it.
    if (grant) shadowOf(activity.application).grantPermissions(*permissions)
    // Set for each permission, so the app's next rationale check sees the answer.
    permissions.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, rationale) }
    shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { if (grant) 0 else -1 }))
    idle()
}

/** The phone gets a location fix. */
fun fix(latitude: Double, longitude: Double) {
    val location = Location(LocationManager.GPS_PROVIDER)
    location.latitude = latitude
    location.longitude = longitude
    // Stamped with the current time.
    location.time = System.currentTimeMillis()
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
    idle()
}
