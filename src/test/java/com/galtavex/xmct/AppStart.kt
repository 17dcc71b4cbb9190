package com.galtavex.xmct

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.galtavex.xmct.business.invite.InviteMoneyFragment
import org.cocos2dx.javascript.AppActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The README's start: runs the app as a phone would, taps the labels given in -Dtaps (comma-
 * separated; "@launch" starts the app again from the launcher), and after each step prints what
 * the screen shows and saves target/start-N.png. -Ddata names the server stand-in's data folder,
 * -Dscreen=invite opens the invite page in the game's activity, -Dpermissions=deny refuses the
 * permission dialog.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private var step = 0
    private var answered: ShadowActivity.PermissionsRequest? = null

    @Test
    fun start() {
        Phone.boot(from = File(System.getProperty("data") ?: "stubs/server/data"))
        if (System.getProperty("screen") == "invite") {
            val game = Robolectric.buildActivity(AppActivity::class.java).setup().get()
            game.navigateFragment(InviteMoneyFragment::class.java.name, { InviteMoneyFragment() })
        } else {
            Phone.launch()
        }
        show("start")
        System.getProperty("taps").orEmpty().split(',').filter { it.isNotBlank() }.forEach {
            if (it == "@launch") Phone.launch() else Phone.tap(it)
            show(it)
        }
        Phone.shutdown()
    }

    /** Lets the app run on, answers a new permission request, then prints and saves the screen. */
    private fun show(label: String) {
        Phone.idle()
        val request = shadowOf(Phone.activity()).lastRequestedPermission
        if (request != null && request !== answered) {
            answered = request
            val grant = System.getProperty("permissions") != "deny"
            println("phone: permission dialog for ${request.requestedPermissions.toList()} -> ${if (grant) "allow" else "deny"}")
            Phone.answerPermissions(Phone.activity(), grant)
            Phone.fix(39.9, 116.4)
        }
        Phone.later(2500)
        Phone.idle()
        Phone.follow()
        val top = Phone.top()
        println("== ${step}: $label -> ${Phone.activity().javaClass.simpleName}")
        println("   shows: ${Phone.texts(top)}")
        ShadowToast.getTextOfLatestToast()?.let { println("   toast: $it") }
        save(top, File("target/start-${step++}.png"))
    }

    private fun save(view: View, file: File) {
        if (view.width == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved ${file.path}")
    }
}
