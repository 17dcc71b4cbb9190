/*
 * Checks PermissionManager's choice of permissions from the saved config, its handling of grants
 * and refusals, the daily location upload, SDK and analytics start-up and device ids. It also
 * checks privacy version comparison, the privacy page and ActivityResolver. Most tests open the
 * game activity, save a config and call requestPermissions, whose callback increments goneOn each
 * time the flow goes on.
 */
package com.galtavex.xmct

import android.Manifest.permission.*
import android.content.ContextWrapper
import android.provider.Settings
import app.context.ActivityResolver
import app.flags.FeatureFlags
import app.permission.*
import com.dreamlin.data_core.interceptor.Common
import com.dreamlin.data_core.share.CoreMMKV
import com.galtavex.xmct.business.splash.SplashActivity
import com.galtavex.xmct.common.component.WebActivity
import com.galtavex.xmct.entity.*
import com.galtavex.xmct.global.GlobalInstance
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.cocos2dx.javascript.AppActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private lateinit var activity: AppActivity
    private var goneOn = 0

    @After
    fun tearDown() = shutdown()

    /**
     * With no confs, no config is saved, so the request finds none.
     */
    private fun start(vararg permissions: PermissionConf) {
        boot()
        activity = game().get()
        PermissionManager.initSdk(activity)
        if (permissions.isNotEmpty()) CommonConfig(permissions = permissions.toList()).save()
        request()
    }

    private fun request() = PermissionManager.requestPermissions(activity) { goneOn++ }

    private fun asked() = shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()

    /**
     * Forces location on the vivo channel from version 1.0.0.
     */
    private val forcedLocation = PermissionConf("vivo", "1.0.0", location = PermissionRule(apply = true, force = true))

    @Test
    fun noConfigGoesStraightOn() {
        start()
        assertEquals(1, goneOn)
        assertNull(asked())
    }

    @Test
    fun picksChannelConfigNotAboveAppVersionElseAll() {
        val storage = PermissionRule(apply = true)
        // Only the all entry's location is expected to be asked, so neither channel entry applies
        // to this build.
        start(PermissionConf("huawei", storage = storage), PermissionConf("oppo,vivo", "1.2.0", storage = storage), PermissionConf("all", location = forcedLocation.location))
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked())
        answerPermissions(activity, grant = true)
        assertEquals(1, goneOn)
        assertTrue(PermissionManager.isAnalyticsInitialized())
    }

    @Test
    fun forcedRefusalAsksAgainWithRationaleElseOpensSettings() {
        start(forcedLocation)
        val first = shadowOf(activity).lastRequestedPermission
        // A refusal where the system would show a rationale leads to a new request.
        answerPermissions(activity, grant = false, rationale = true)
        assertTrue(first !== shadowOf(activity).lastRequestedPermission)
        answerPermissions(activity, grant = false)
        // A second refusal without rationale opens the app's details settings for a result, and
        // the flow never goes on.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to 34, settings.intent.action to settings.requestCode)
        assertEquals(0, goneOn)
    }

    @Test
    fun unforcedIsAskedOnceIn48HoursAndRefusalGoesOn() {
        // The defaults are channel all and version 0; the storage rule asks for both write and
        // read external storage.
        start(PermissionConf(storage = PermissionRule(apply = true)))
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), asked())
        answerPermissions(activity, grant = false)
        assertEquals(1, goneOn)
        val first = shadowOf(activity).lastRequestedPermission
        // Asked again inside the window, the flow goes on without a new dialog.
        request()
        assertEquals(2, goneOn)
        // Moves the last storage request 49 h back, 49 × 3,600,000 ms, which is past the 48-hour
        // window, so the next request shows a dialog again.
        CoreMMKV.mmkv.encode("lastRequestStorage", System.currentTimeMillis() - 49 * 3600_000L)
        request()
        assertTrue(first !== shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun firstFixOfTheDayUploadsPlaceOnceAndOnlyWithToken() {
        start(forcedLocation)
        GlobalInstance.setUser("token-1", "u1")
        answerPermissions(activity, grant = true)
        fix(39.9, 116.4)
        idle { server!!.received.any { it.startsWith("POST location") } }
        fix(39.9, 116.4)
        // Clearing the upload day would allow another upload, but with the token removed none is
        // sent.
        CoreMMKV.mmkv.encode("lbsUploadDay", 0)
        CoreMMKV.mmkv.encode("token", null)
        fix(39.9, 116.4)
        assertEquals(1, server!!.received.count { it.startsWith("POST location") && "\"userId\":\"u1\"" in it })
    }

    @Test
    fun sdkInitRunsOnceAndItsCallbackStartsTheReportThatOutlivesAFailure() {
        boot()
        // Stops the server so the report fails, then calls initSdk twice to check that it runs
        // only once.
        server!!.stop()
        CommonConfig().save()
        PermissionManager.initSdk()
        PermissionManager.initSdk()
        PermissionManager.initAnalytics()
        idle()
        assertTrue(PermissionManager.isSdkInitialized() && PermissionManager.isAnalyticsInitialized())
        assertTrue(SensorsDataAPI.sharedInstance().serverUrl.startsWith("https:"))
        Thread.sleep(1000)
        // A java.util.Timer throws on schedule once it has been cancelled, so this passes only if
        // the failed report left the timer running.
        SplashActivity.reportTimer!!.schedule(object : TimerTask() { override fun run() {} }, 0)
    }

    @Test
    fun missingDeviceIdsAreReadFromTheStore() {
        boot()
        assertTrue(PermissionManager.hasMissingDeviceIds())
        CoreMMKV.mmkv.encode("localDeviceId", "d1")
        CoreMMKV.mmkv.encode("oaid", "o1")
        assertFalse(PermissionManager.hasMissingDeviceIds())
        // Stored ids clear the missing state, and the oaid becomes a request header.
        assertEquals("o1", Common.headers["oaid"])
    }

    @Test
    fun privacyVersionsAndWebPage() {
        boot()
        // Expected: 1.2 is below 1.10 by numeric parts, equal strings give 0, 2 is above 1.9.9,
        // and 1.a is below 1.
        assertEquals(listOf(-1, 0, 1, -1), listOf("1.2" to "1.10", "1.1.3" to "1.1.3", "2" to "1.9.9", "1.a" to "1").map { PrivacyAgreement.compareVersions(it.first, it.second) })
        GlobalInstance.setUser("token-1", "u1")
        PrivacyAgreement.openWebPage(game().get())
        val page = follow() as WebActivity
        // The privacy page URL carries the user id from setUser and the app version.
        assertEquals("http://localhost:18080/privacy?userId=u1&appVersion=1.1.3", shadowOf(page.webView).lastLoadedUrl)
    }

    @Test
    fun activityResolverUnwrapsElseTakesTheCurrentActivity() {
        boot()
        val game = game().get()
        assertSame(game, ActivityResolver.resolveActivity(game))
        assertSame(game, ActivityResolver.resolveActivity(ContextWrapper(ContextWrapper(game))))
        // Given the application, which wraps no activity, it takes the current activity instead.
        assertSame(game, ActivityResolver.resolveActivity(RuntimeEnvironment.getApplication()))
        assertTrue(FeatureFlags.isEnabled() && !FeatureFlags.isDisabled())
    }
}
