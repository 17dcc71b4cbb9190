package com.galtavex.xmct

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContextWrapper
import android.provider.Settings
import app.context.ActivityResolver
import app.flags.FeatureFlags
import app.permission.PermissionManager
import app.permission.PrivacyAgreement
import com.dreamlin.data_core.interceptor.Common
import com.dreamlin.data_core.share.CoreMMKV
import com.galtavex.xmct.business.splash.SplashActivity
import com.galtavex.xmct.common.component.WebActivity
import com.galtavex.xmct.entity.CommonConfig
import com.galtavex.xmct.entity.PermissionConf
import com.galtavex.xmct.entity.PermissionRule
import com.galtavex.xmct.global.GlobalInstance
import org.cocos2dx.javascript.AppActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private lateinit var activity: AppActivity
    private var goneOn = 0

    @After
    fun tearDown() = Phone.shutdown()

    private fun start(vararg permissions: PermissionConf) {
        Phone.boot()
        activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        PermissionManager.initSdk(activity)
        CommonConfig(permissions = permissions.toList()).save()
        request()
    }

    private fun request() = PermissionManager.requestPermissions(activity) { goneOn++ }

    private fun asked() = shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()

    private val forcedLocation = PermissionConf("vivo", "1.0.0", location = PermissionRule(apply = true, force = true))

    @Test
    fun noConfigGoesStraightOn() {
        Phone.boot()
        activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        request()
        assertEquals(1, goneOn)
        assertNull(asked())
    }

    @Test
    fun picksChannelConfigNotAboveAppVersionElseAll() {
        val storage = PermissionRule(apply = true)
        start(PermissionConf("huawei", storage = storage), PermissionConf("oppo,vivo", "1.2.0", storage = storage), forcedLocation.let { PermissionConf("all", location = it.location) })
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked())
        Phone.answerPermissions(activity, grant = true)
        assertEquals(1, goneOn)
        assertTrue(PermissionManager.isAnalyticsInitialized())
    }

    @Test
    fun forcedRefusalAsksAgainWithRationaleElseOpensSettings() {
        start(forcedLocation)
        val first = shadowOf(activity).lastRequestedPermission
        Phone.answerPermissions(activity, grant = false, rationale = true)
        assertTrue(first !== shadowOf(activity).lastRequestedPermission)
        Phone.answerPermissions(activity, grant = false)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to 34, settings.intent.action to settings.requestCode)
        assertEquals(0, goneOn)
    }

    @Test
    fun unforcedIsAskedOnceIn48HoursAndRefusalGoesOn() {
        start(PermissionConf(storage = PermissionRule(apply = true)))
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), asked())
        Phone.answerPermissions(activity, grant = false)
        assertEquals(1, goneOn)
        val first = shadowOf(activity).lastRequestedPermission
        request()
        assertEquals(2, goneOn)
        CoreMMKV.mmkv.encode("lastRequestStorage", System.currentTimeMillis() - 49 * 3600_000L)
        request()
        assertTrue(first !== shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun firstFixOfTheDayUploadsPlaceOnceAndOnlyWithToken() {
        start(forcedLocation)
        GlobalInstance.setUser("token-1", "u1")
        Phone.answerPermissions(activity, grant = true)
        Phone.fix(39.9, 116.4)
        Phone.idle { Phone.server!!.received.any { it.startsWith("POST location") } }
        Phone.fix(39.9, 116.4)
        CoreMMKV.mmkv.encode("lbsUploadDay", 0)
        CoreMMKV.mmkv.encode("token", null)
        Phone.fix(39.9, 116.4)
        assertEquals(1, Phone.server!!.received.count { it.startsWith("POST location") && "\"userId\":\"u1\"" in it })
    }

    @Test
    fun sdkInitRunsOnceAndItsCallbackStartsTheReport() {
        Phone.boot()
        CommonConfig().save()
        PermissionManager.initSdk()
        PermissionManager.initSdk()
        PermissionManager.initAnalytics()
        Phone.idle()
        assertTrue(PermissionManager.isSdkInitialized() && PermissionManager.isAnalyticsInitialized())
        assertTrue(SplashActivity.reportTimer != null)
    }

    @Test
    fun missingDeviceIdsAreReadFromTheStore() {
        Phone.boot()
        assertTrue(PermissionManager.hasMissingDeviceIds())
        CoreMMKV.mmkv.encode("localDeviceId", "d1")
        CoreMMKV.mmkv.encode("oaid", "o1")
        assertFalse(PermissionManager.hasMissingDeviceIds())
        assertEquals("o1", Common.headers["oaid"])
    }

    @Test
    fun privacyVersionsAndWebPage() {
        Phone.boot()
        assertEquals(listOf(-1, 0, 1, -1), listOf("1.2" to "1.10", "1.1.3" to "1.1.3", "2" to "1.9.9", "1.a" to "1").map { PrivacyAgreement.compareVersions(it.first, it.second) })
        GlobalInstance.setUser("token-1", "u1")
        PrivacyAgreement.openWebPage(Robolectric.buildActivity(AppActivity::class.java).setup().get())
        val page = Robolectric.buildActivity(WebActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        assertEquals("http://localhost:18080/privacy?userId=u1&appVersion=1.1.3", shadowOf(page.webView).lastLoadedUrl)
    }

    @Test
    fun activityResolverUnwrapsElseTakesTheCurrentActivity() {
        Phone.boot()
        val game = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        assertSame(game, ActivityResolver.resolveActivity(game))
        assertSame(game, ActivityResolver.resolveActivity(ContextWrapper(ContextWrapper(game))))
        assertSame(game, ActivityResolver.resolveActivity(RuntimeEnvironment.getApplication()))
        assertTrue(FeatureFlags.isEnabled() && !FeatureFlags.isDisabled())
    }
}
