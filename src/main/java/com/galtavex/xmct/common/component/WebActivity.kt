/*
 * Builds its layout in code: a title line above a WebView that fills the rest of the screen.
 */
package com.galtavex.xmct.common.component

import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Shows the "title" and the page at "linkUrl" it is given. */
class WebActivity : AppCompatActivity() {
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = intent.getStringExtra("title") })
            addView(webView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        })
        // Without linkUrl the WebView stays blank. No WebView settings are changed, so JavaScript
        // stays at its default of off.
        intent.getStringExtra("linkUrl")?.let { webView.loadUrl(it) }
    }
}
