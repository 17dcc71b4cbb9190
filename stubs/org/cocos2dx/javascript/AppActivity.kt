package org.cocos2dx.javascript

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import com.dreamlin.base.ui.NoBindActivity

/** Stand-in for the game engine's activity (the engine is not rebuilt); it hosts the app's pages. */
class AppActivity : NoBindActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "游戏"
            textSize = 32f
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(30, 110, 60))
            setTextColor(Color.WHITE)
        })
    }
}
