/*
 * Puts text on the system clipboard as a plain-text clip, using the App context.
 */
package clipboard

import android.content.ClipData
import android.content.ClipboardManager
import com.galtavex.xmct.application.App

fun copyToClipboard(text: String) {
    val clipboard = App.getContext().getSystemService(ClipboardManager::class.java)
    clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
}
