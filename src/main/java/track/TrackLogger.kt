/*
 * Turns each call into one TrackingSdk event whose JSON properties hold the given value, plus a
 * type when one is given.
 */
package track

import app.tracking.TrackingSdk
import org.json.JSONObject

/** Tracked events, each an event name with its properties. */
object TrackLogger {
    fun logOne(event: String) = TrackingSdk.track(event, JSONObject())

    fun logKeyValue(key: String, value: String) = TrackingSdk.track(key, JSONObject().put("value", value))

    /**
     * Sends exactly what logKeyValue does.
     */
    fun logPair(event: String, value: String) = logKeyValue(event, value)

    fun logTriple(event: String, type: String, value: String) =
        TrackingSdk.track(event, JSONObject().put("type", type).put("value", value))
}
