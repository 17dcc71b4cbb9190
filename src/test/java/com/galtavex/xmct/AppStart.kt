package com.galtavex.xmct

import com.galtavex.xmct.business.invite.InviteMoneyFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The README's start (not a test): runs the app as a phone would, taps the labels in -Dtaps
 * ("@launch" starts it again), and after each step prints the screen.
 * -Ddata: the server stand-in's data; -Dscreen=invite: the invite page in the game's activity;
 * -Dpermissions=deny: the phone refuses permissions.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private var step = 0
    /**
     * Holds the last permission request already answered, so show() answers each dialog only once.
     */
    private var answered: Any? = null

    @Test
    fun start() {
        boot(from = File(System.getProperty("data") ?: "stubs/server/data"))
        // Opens the invite page directly in the game's activity, without a launch.
        if (System.getProperty("screen") == "invite") {
            game().get()
                .navigateFragment(InviteMoneyFragment::class.java.name, { InviteMoneyFragment() })
        } else {
            launch()
        }
        show("start")
        // An empty -Dtaps splits into one blank item, which the filter drops.
        System.getProperty("taps").orEmpty().split(',').filter { it.isNotBlank() }.forEach {
            if (it == "@launch") launch() else tap(it)
            show(it)
        }
        shutdown()
    }

    private fun show(label: String) {
        idle()
        val request = shadowOf(activity()).lastRequestedPermission
        // Compared by identity: a new request object means a new dialog.
        if (request != null && request !== answered) {
            answered = request
            val grant = System.getProperty("permissions") != "deny"
            println("phone: permission dialog ${request.requestedPermissions.toList()} -> ${if (grant) "allow" else "deny"}")
            answerPermissions(activity(), grant)
            // The fix comes after the answer, so code waiting on location gets a position.
            fix(39.9, 116.4)
        }
        // Moves the clock 2.5 s so delayed main-looper work runs before the screen is printed.
        later(2500)
        idle()
        // Opens only the activities already started, without waiting for one.
        follow(false)
        println("== ${step++}: $label -> ${activity().javaClass.simpleName}\n   shows: ${texts()}")
        ShadowToast.getTextOfLatestToast()?.let { println("   toast: $it") }
    }
}
