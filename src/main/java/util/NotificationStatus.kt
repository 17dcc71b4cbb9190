/*
 * Asks on every read whether notifications are allowed for this app, using the application
 * context.
 */
package util

import androidx.core.app.NotificationManagerCompat
import com.galtavex.xmct.application.App

object NotificationStatus {
    val isEnabled: Boolean
        get() = NotificationManagerCompat.from(App.getContext()).areNotificationsEnabled()
}
