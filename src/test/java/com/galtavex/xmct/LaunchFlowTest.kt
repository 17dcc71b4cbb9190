package com.galtavex.xmct

import android.os.Process
import app.permission.PrivacyAgreement
import com.dreamlin.data_core.share.CoreMMKV
import com.galtavex.xmct.business.market.MarketActivity
import com.galtavex.xmct.business.splash.SplashActivity
import com.galtavex.xmct.entity.CommonConfig
import com.galtavex.xmct.global.GlobalInstance
import org.cocos2dx.javascript.AppActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchFlowTest {
    private val config = File("stubs/server/data/config.json").readText()

    @After
    fun tearDown() = Phone.shutdown()

    private fun shows(text: String) = text in Phone.texts()

    private fun count(request: String) = Phone.server!!.received.count { it.startsWith(request) }

    private fun relaunch(): android.app.Activity {
        PrivacyAgreement.saveAgreement()
        return Phone.launch().also { Phone.idle() }
    }

    @Test
    fun firstLaunchAgreesThenConfigPermissionsAdLoginAndGameWithOnlineReport() {
        Phone.boot()
        val splash = Phone.launch()
        assertTrue(splash is SplashActivity && shows("用户协议与隐私政策"))
        Phone.tap("同意")
        assertTrue(PrivacyAgreement.isAgreed() && count("GET config") == 1)
        Phone.answerPermissions(splash, grant = true)
        Phone.tap("关闭广告")
        Phone.tap("一键登录")
        Phone.idle { GlobalInstance.getToken() != null }
        assertEquals("token-1", GlobalInstance.launchToken)
        assertTrue(Phone.follow() is AppActivity)
        Phone.later(2000)
        assertTrue(splash.isFinishing)
        Phone.idle { count("POST onlineReport") > 0 }
        assertEquals(1, count("POST onlineReport"))
    }

    @Test
    fun declinedAgreementKillsTheApp() {
        Phone.boot()
        Phone.launch()
        Phone.tap("不同意")
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertFalse(PrivacyAgreement.isAgreed())
    }

    @Test
    fun savedLaunchTokenTakesAccessKeyPathToHomeWithoutAgreementOrAd() {
        Phone.boot()
        GlobalInstance.launchToken = "token-1"
        val splash = relaunch()
        assertFalse(shows("用户协议与隐私政策"))
        Phone.answerPermissions(splash, grant = true)
        assertEquals(listOf("POST accessKey {\"launchToken\":\"token-1\"}"), Phone.server!!.received.filter { "accessKey" in it })
        assertFalse(shows("关闭广告"))
        assertTrue(Phone.follow() is AppActivity)
    }

    @Test
    fun skipLaunchOpensHomeAtOnceAndFetchesStateBehind() {
        Phone.boot()
        CommonConfig(skipLaunch = true).save()
        GlobalInstance.commonConfig = null
        relaunch()
        assertTrue(Phone.follow() is AppActivity)
        assertEquals(1, count("GET config"))
    }

    @Test
    fun marketReviewOffOpensHomeWithoutPermissions() {
        Phone.boot("config" to Phone.ok("{}"))
        val splash = relaunch()
        assertTrue(Phone.follow() is AppActivity)
        assertNull(shadowOf(splash).lastRequestedPermission)
    }

    @Test
    fun lockedUserGoesToMarketUnlessABlockCoversHim() {
        Phone.boot("config" to Phone.ok("""{"marketReview":true,"marketVersion":true}"""), "lock" to Phone.ok("true"))
        relaunch()
        assertTrue(Phone.follow() is MarketActivity)
        assertTrue(CoreMMKV.mmkv.decodeBool("isLockUser", false))

        Phone.set("config" to Phone.ok("""{"marketReview":true,"marketVersion":true,"marketBlocked":true,"permissionSkipped":true,"adDisabled":true}"""))
        relaunch()
        Phone.later(6600)
        assertTrue(Phone.follow() is AppActivity)
        assertEquals(1, count("GET lock"))
    }

    @Test
    fun failedAdLoadEntersHome() {
        Phone.boot("config" to config.replace("splash-001", ""))
        Phone.answerPermissions(relaunch(), grant = true)
        assertTrue(shows("一键登录"))
    }

    @Test
    fun serverErrorShowsDialogAndRetryRepeatsTheFailedStep() {
        Phone.boot("accessKey" to """{"code":500}""")
        GlobalInstance.launchToken = "token-1"
        val splash = relaunch()
        assertTrue(shows("服务暂时不可用，请重试"))
        assertEquals(2, count("POST accessKey"))
        Phone.set("accessKey" to Phone.ok("""{"token":"token-2","userId":"u1"}"""))
        Phone.tap("重试")
        assertEquals(3, count("POST accessKey"))
        Phone.answerPermissions(splash, grant = true)
        assertTrue(Phone.follow() is AppActivity)
    }

    @Test
    fun expiredTokenShowsErrorDialogWhoseExitKills() {
        Phone.boot("config" to """{"code":401}""")
        relaunch()
        assertTrue(shows("网络不给力，请稍后再试"))
        Phone.tap("退出")
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun backGoesToThePageFirstThenNeedsASecondPress() {
        Phone.boot()
        val splash = Phone.launch()
        splash.onBackPressed()
        assertTrue(!splash.isFinishing && shows("同意"))
        Phone.tap("同意")
        splash.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        splash.onBackPressed()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun musicPlaysWhileShownAndIsReleased() {
        Phone.boot()
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(State.STARTED, player!!.state)
        controller.pause().stop()
        assertEquals(State.STOPPED, player!!.state)
        controller.destroy()
        assertEquals(State.END, player!!.state)
    }

    @Test
    fun notificationLaunchIsTrackedAsRemotePush() {
        Phone.boot()
        PrivacyAgreement.saveAgreement()
        Phone.answerPermissions(Phone.launch { putExtra("notification", 5) }, grant = true)
        assertTrue(ShadowLog.getLogsForTag("TrackingSdk").any { "唤起" in it.msg && "远程推送" in it.msg })
    }
}
