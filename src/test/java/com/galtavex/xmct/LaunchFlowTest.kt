package com.galtavex.xmct

import android.os.Process
import app.permission.PrivacyAgreement
import com.dreamlin.data_core.share.CoreMMKV
import com.galtavex.xmct.business.market.MarketActivity
import com.galtavex.xmct.business.splash.SplashActivity
import com.galtavex.xmct.entity.CommonConfig
import com.galtavex.xmct.global.GlobalInstance
import org.cocos2dx.javascript.AppActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowMediaPlayer.State
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchFlowTest {
    /**
     * The stub config as text, so a test can serve an edited copy of it.
     */
    private val config = File("stubs/server/data/config.json").readText()

    @After
    fun tearDown() = shutdown()

    private fun shows(text: String): Boolean {
        idle { text in texts() }
        return text in texts()
    }

    private fun count(request: String) = server!!.received.count { it.startsWith(request) }

    private fun counts(request: String, n: Int) {
        idle { count(request) == n }
        assertEquals(n, count(request))
    }

    /**
     * Saves the agreement first, so the launched splash behaves as on a later launch, without the
     * agreement page.
     */
    private fun relaunch(): android.app.Activity {
        PrivacyAgreement.saveAgreement()
        return launch().also { idle() }
    }

    @Test
    fun firstLaunchAgreesThenConfigPermissionsAdLoginAndGameWithOnlineReport() {
        boot()
        val splash = launch()
        assertTrue(splash is SplashActivity && shows("用户协议与隐私政策"))
        tap("同意")
        assertTrue(PrivacyAgreement.isAgreed())
        // Once agreed, exactly one config request is expected.
        counts("GET config", 1)
        answerPermissions(splash, grant = true)
        tap("关闭广告")
        tap("一键登录")
        // Login has finished once a token is saved; the launch token comes from the stub's login
        // answer.
        idle { GlobalInstance.getToken() != null }
        assertEquals("token-1", GlobalInstance.launchToken)
        assertTrue(follow() is AppActivity)
        // Moves the clock on 2 s before checking that the splash has finished and that the online
        // report was posted once.
        later(2000)
        assertTrue(splash.isFinishing)
        counts("POST onlineReport", 1)
    }

    @Test
    fun declinedAgreementKillsTheApp() {
        boot()
        launch()
        tap("不同意")
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertFalse(PrivacyAgreement.isAgreed())
    }

    @Test
    fun savedLaunchTokenTakesAccessKeyPathToAdAndHomeWithoutAgreement() {
        boot()
        // A saved launch token makes the splash exchange it for an access key instead of showing
        // the agreement.
        GlobalInstance.launchToken = "token-1"
        val splash = relaunch()
        assertFalse(shows("用户协议与隐私政策"))
        answerPermissions(splash, grant = true)
        assertEquals(listOf("POST accessKey {\"launchToken\":\"token-1\"}"), server!!.received.filter { "accessKey" in it })
        tap("关闭广告")
        assertTrue(follow() is AppActivity)
    }

    @Test
    fun skipLaunchOpensHomeAtOnceAndFetchesStateBehind() {
        boot()
        CommonConfig(skipLaunch = true).save()
        // Drops the in-memory copy so the flag is read from the saved JSON, as on a cold start;
        // the config is still fetched once behind the home screen.
        GlobalInstance.commonConfig = null
        relaunch()
        assertTrue(follow() is AppActivity)
        counts("GET config", 1)
    }

    @Test
    fun marketReviewOffOpensHomeWithoutPermissions() {
        boot("config" to ok("{}"))
        val splash = relaunch()
        assertTrue(follow() is AppActivity)
        assertNull(shadowOf(splash).lastRequestedPermission)
    }

    @Test
    fun lockedUserGoesToMarketUnlessABlockCoversHim() {
        // With the market flags set and the lock check answering true, the user is sent to
        // MarketActivity and isLockUser is saved.
        boot("config" to ok("""{"marketReview":true,"marketVersion":true}"""), "lock" to ok("true"))
        relaunch()
        assertTrue(follow() is MarketActivity)
        assertTrue(CoreMMKV.mmkv.decodeBool("isLockUser", false))

        // Replaces the config between launches; a market block, with permissions and ads skipped,
        // sends the same user home.
        serve("config" to ok("""{"marketReview":true,"marketVersion":true,"marketBlocked":true,"permissionSkipped":true,"adDisabled":true}"""))
        relaunch()
        assertTrue(follow() is AppActivity)
        // Only one lock request across both launches, so the blocked launch did not ask again.
        counts("GET lock", 1)
    }

    @Test
    fun failedAdLoadEntersHome() {
        // Blanks the splash ad id in the stub config so the ad cannot load; the launch must still
        // reach the login button.
        boot("config" to config.replace("splash-001", ""))
        answerPermissions(relaunch(), grant = true)
        assertTrue(shows("一键登录"))
    }

    @Test
    fun serverErrorShowsDialogAndRetryRepeatsTheFailedStep() {
        boot("accessKey" to """{"code":500}""")
        GlobalInstance.launchToken = "token-1"
        val splash = relaunch()
        assertTrue(shows("服务暂时不可用，请重试"))
        // The error dialog shows after two accessKey attempts.
        counts("POST accessKey", 2)
        serve("accessKey" to ok("""{"token":"token-2","userId":"u1"}"""))
        tap("重试")
        // Retry repeats only the access key step, which now gets a valid key.
        counts("POST accessKey", 3)
        answerPermissions(splash, grant = true)
        tap("关闭广告")
        assertTrue(follow() is AppActivity)
    }

    @Test
    fun expiredTokenShowsErrorDialogWhoseExitKills() {
        boot("config" to """{"code":401}""")
        relaunch()
        assertTrue(shows("网络不给力，请稍后再试"))
        tap("退出")
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun backGoesToThePageFirstThenNeedsASecondPress() {
        boot()
        val splash = launch()
        splash.onBackPressed()
        assertTrue(!splash.isFinishing && shows("同意"))
        tap("同意")
        splash.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        splash.onBackPressed()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun musicPlaysWhileShownAndIsReleased() {
        boot()
        var player: ShadowMediaPlayer? = null
        // Captures the shadow of the media player the splash creates, to follow its state through
        // the lifecycle.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(State.STARTED, player!!.state)
        controller.pause().stop()
        assertEquals(State.PAUSED, player!!.state)
        controller.destroy()
        assertEquals(State.END, player!!.state)
    }

    @Test
    fun notificationLaunchIsTrackedAsRemotePush() {
        boot()
        PrivacyAgreement.saveAgreement()
        // Launches with a notification extra and expects the TrackingSdk log to show a launch
        // event marked as a remote push.
        answerPermissions(launch { putExtra("notification", 5) }, grant = true)
        assertTrue(ShadowLog.getLogsForTag("TrackingSdk").any { "唤起" in it.msg && "远程推送" in it.msg })
    }
}
