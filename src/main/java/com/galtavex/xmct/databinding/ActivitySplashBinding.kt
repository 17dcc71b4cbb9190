/*
 * Holds typed references to the splash layout's views, each found once under root when the binding
 * is built; loading wraps the included loading view in its own binding to reach its progress bar.
 */
package com.galtavex.xmct.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.galtavex.xmct.R

class ActivitySplashBinding(val root: View) {
    val logoView: TextView = root.findViewById(R.id.logoView)
    val sloganView: TextView = root.findViewById(R.id.sloganView)
    val bottomLayout: LinearLayout = root.findViewById(R.id.bottomLayout)
    val adContainer: FrameLayout = root.findViewById(R.id.adContainer)
    val loading = LayoutLoadingBinding(root.findViewById(R.id.loading))
}

class LayoutLoadingBinding(val root: View) {
    val progress: ProgressBar = root.findViewById(R.id.progress)
}
