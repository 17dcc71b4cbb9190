package app.startup

import app.api.ApiClient
import kotlin.concurrent.thread

/** Tells the server that the app has started. */
object StartupReporter {
    fun report(source: String, extra: String) {
        // A new thread for each call. Any failure is dropped without a retry.
        thread {
            runCatching {
                ApiClient.Holder.create().startupReport(mapOf("source" to source, "extra" to extra)).execute()
            }
        }
    }
}
