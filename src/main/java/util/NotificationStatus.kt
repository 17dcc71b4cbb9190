package util

import androidx.core.app.NotificationManagerCompat
import com.galtavex.xmct.application.App

object NotificationStatus {
    /** Whether the user lets the app post notifications. */
    val isEnabled: Boolean
        get() = NotificationManagerCompat.from(App.getContext()).areNotificationsEnabled()
}
