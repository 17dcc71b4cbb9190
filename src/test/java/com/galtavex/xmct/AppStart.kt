package com.galtavex.xmct

import android.graphics.*
import com.galtavex.xmct.business.invite.InviteMoneyFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The README's start (not a test): runs the app as a phone would, taps the labels in -Dtaps
 * ("@launch" starts it again), and after each step prints the screen and saves target/start-N.png.
 * -Ddata: the server stand-in's data; -Dscreen=invite: the invite page in the game's activity;
 * -Dpermissions=deny: the phone refuses permissions.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private var step = 0
    private var answered: Any? = null

    @Test
    fun start() {
        boot(from = File(System.getProperty("data") ?: "stubs/server/data"))
        if (System.getProperty("screen") == "invite") {
            game()
                .navigateFragment(InviteMoneyFragment::class.java.name, { InviteMoneyFragment() })
        } else {
            launch()
        }
        show("start")
        System.getProperty("taps").orEmpty().split(',').filter { it.isNotBlank() }.forEach {
            if (it == "@launch") launch() else tap(it)
            show(it)
        }
        shutdown()
    }

    private fun show(label: String) {
        idle()
        val request = shadowOf(activity()).lastRequestedPermission
        if (request != null && request !== answered) {
            answered = request
            val grant = System.getProperty("permissions") != "deny"
            println("phone: permission dialog ${request.requestedPermissions.toList()} -> ${if (grant) "allow" else "deny"}")
            answerPermissions(activity(), grant)
            fix(39.9, 116.4)
        }
        later(2500)
        idle()
        follow(false)
        val top = top()
        println("== ${step}: $label -> ${activity().javaClass.simpleName}\n   shows: ${texts(top)}")
        ShadowToast.getTextOfLatestToast()?.let { println("   toast: $it") }
        val bitmap = Bitmap.createBitmap(top.width, top.height, Bitmap.Config.ARGB_8888)
        top.draw(Canvas(bitmap))
        val file = File("target/start-${step++}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved $file")
    }
}
