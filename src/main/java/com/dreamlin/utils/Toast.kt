/*
 * Short toast of any text, shown through the App context.
 */
package com.dreamlin.utils

import com.galtavex.xmct.application.App

object Toast {
    fun show(text: CharSequence) {
        android.widget.Toast.makeText(App.getContext(), text, android.widget.Toast.LENGTH_SHORT).show()
    }
}
