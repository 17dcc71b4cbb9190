package com.galtavex.xmct

import com.galtavex.xmct.business.splash.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchFlowTest {
    @Before
    fun setUp() = Phone.boot()

    @After
    fun tearDown() = Phone.shutdown()

    @Test
    fun launcherIntentStartsSplashWithAgreement() {
        val activity = Phone.launch()
        assertTrue(activity is SplashActivity)
        Phone.idle()
        assertTrue(Phone.texts().toString(), "同意" in Phone.texts())
    }
}
