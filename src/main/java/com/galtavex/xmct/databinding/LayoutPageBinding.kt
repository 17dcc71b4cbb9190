/*
 * Typed references to a layout's title and message texts and its positive and negative buttons,
 * each looked up once under root.
 */
package com.galtavex.xmct.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.galtavex.xmct.R

class LayoutPageBinding(val root: View) {
    val title: TextView = root.findViewById(R.id.title)
    val message: TextView = root.findViewById(R.id.message)
    val positive: Button = root.findViewById(R.id.positive)
    val negative: Button = root.findViewById(R.id.negative)
}
