package com.galtavex.xmct

import android.content.ClipboardManager
import com.galtavex.xmct.business.invite.InviteMoneyFragment
import org.cocos2dx.javascript.AppActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InviteScreenTest {
    private lateinit var screen: ActivityController<AppActivity>

    @After
    fun tearDown() = shutdown()

    /** Opens the page in the game's activity as the game does; taps away the step popup unless [popup]. */
    private fun open(vararg files: Pair<String, String>, popup: Boolean = false) {
        boot(*files)
        screen = game()
        screen.get().navigateFragment(InviteMoneyFragment::class.java.name, { InviteMoneyFragment() })
        // Waits until both the invite code and an income line are on screen, that is, until the
        // code and the invite figures have loaded.
        idle { texts(screen.get().window.decorView).let { "我的邀请码：XM8888" in it && it.any { t -> t.startsWith("我的收益") } } }
        // Without popup, taps the step popup's invite button away so that later texts come from
        // the page itself.
        if (!popup && "去邀请" in texts()) tap("去邀请")
    }

    private fun tapShows(label: String, text: String) {
        tap(label)
        idle { text in texts() }
        assertTrue(texts().toString(), text in texts())
    }

    @Test
    fun figuresShowFromTheServerWithDefaultLimits() {
        open()
        assertTrue(texts().containsAll(listOf("我的收益:12.34元", "最高得200元", "最高得150元")))
        // With only income 5, the figure is 5 / 10000 = 0.0005 yuan, rounded down to 0.00; with no
        // newCoopConf, the page is expected to show its default limits.
        open("invite" to ok("""{"income":5}"""))
        assertTrue(texts().containsAll(listOf("我的收益:0.00元", "最高得188元", "最高得100元")))
    }

    @Test
    fun stepPopupOnceAndOnlyForPositiveDifference() {
        open(popup = true)
        assertTrue(texts().contains("再邀请3位有效好友可得5.00元\n第一阶段最高200元，第二阶段最高150元"))
        tap("去邀请")
        // Pausing and resuming reloads the invite data, so the test waits for the second GET
        // before checking that the popup stays closed.
        screen.pause().resume()
        idle { server!!.received.count { it.startsWith("GET invite") } == 2 }
        assertFalse("阶段奖励" in texts())
        // A zero friendDiffReward must not open the popup at all.
        open("invite" to ok("""{"friendDiffReward":0}"""))
        assertFalse("阶段奖励" in texts())
    }

    @Test
    fun shareGoesToWeChat() = listOf("微信邀请", "面对面邀请", "邀请好友").forEach {
        open()
        tap(it)
        assertEquals("未安装微信，无法分享", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun friendListOpensWithTheCondition() = listOf("我的好友", "合伙人", "查看好友").forEach {
        open()
        tapShows(it, "好友完成3关即为有效好友\n小明\n小红")
    }

    @Test
    fun copyPutsInviteCodeOnClipboard() {
        open()
        tap("复制邀请码")
        assertEquals("XM8888", screen.get().getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("已复制我的邀请码", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withdrawShowsBalance() {
        open()
        tapShows("提现", "可提现余额：12.34元")
    }

    @Test
    fun qrPopupOnlyOnceTheShareUrlHasLoaded() {
        open()
        tapShows("二维码", "扫码加入")
        // A failing shareUrl answer leaves no URL, so tapping the QR entry must not open its
        // popup.
        open("shareUrl" to """{"code":500}""")
        tap("二维码")
        assertFalse("扫码加入" in texts())
    }

    @Test
    fun backLeavesThePage() {
        open()
        tap("返回")
        assertEquals(listOf("游戏"), texts())
    }
}
