package com.galtavex.xmct.business.market

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import com.dreamlin.base.ui.NoBindActivity

/** The app that locked users get: the market version's page. */
class MarketActivity : NoBindActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A plain view, with no layout, binding or view model.
        setContentView(TextView(this).apply {
            text = "市场版"
            textSize = 24f
            gravity = Gravity.CENTER
        })
    }
}
