/*
 * Chained builder in which append records where the new text starts. Each styling call then spans
 * from there to the current end, so styles added after a second append cover only that second
 * piece.
 */
package com.dreamlin.utils

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView

/**
 * Builds styled text for a TextView: each style applies to the text appended last.
 */
class SpanUtils private constructor(private val view: TextView) {
    private val builder = SpannableStringBuilder()
    private var start = 0

    fun append(text: CharSequence) = apply {
        start = builder.length
        builder.append(text)
    }

    fun setForegroundColor(color: Int) = span(ForegroundColorSpan(color))

    fun setFontSize(size: Int, isDp: Boolean) = span(AbsoluteSizeSpan(size, isDp))

    private fun span(what: Any) = apply {
        builder.setSpan(what, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Also sets the text on the view, and returns the same builder, not a copy.
     */
    fun create(): SpannableStringBuilder = builder.also { view.text = it }

    companion object {
        fun with(view: TextView) = SpanUtils(view)
    }
}
