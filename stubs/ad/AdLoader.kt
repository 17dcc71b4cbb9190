/*
 * Shows a placeholder label and a close button in the container, then runs the onLoaded block and
 * onAdShow; an empty slot id runs only the onFailed block.
 */
package ad

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import listener.AdCallback

/**
 * Stand-in for the ad SDK's loader (the ad network is not rebuilt): puts a placeholder ad with a
 * close control into the container. A load without a slot id fails.
 */
class AdLoader private constructor(
    private val activity: Activity,
    private val name: String,
    private val container: ViewGroup,
    private val slotId: String,
    private val callback: AdCallback
) {
    private var failed: () -> Unit = {}
    private var loaded: () -> Unit = {}

    fun onFailed(block: () -> Unit) {
        failed = block
    }

    fun onLoaded(block: () -> Unit) {
        loaded = block
    }

    fun load() {
        if (slotId.isEmpty()) {
            failed()
            return
        }
        container.addView(TextView(activity).apply {
            text = "广告 $name $slotId"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(40, 60, 120))
        })
        container.addView(Button(activity).apply {
            text = "关闭广告"
            setOnClickListener {
                container.removeAllViews()
                callback.onAdClose()
            }
        }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
        container.visibility = View.VISIBLE
        loaded()
        callback.onAdShow()
    }

    companion object {
        fun create(activity: Activity, name: String, type: Int, container: ViewGroup, slotId: String, callback: AdCallback) =
            AdLoader(activity, name, container, slotId, callback)
    }
}
