package app.tracking

import android.content.Context
import android.util.Log
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.json.JSONObject

/**
 * Event tracking on the Sensors SDK; events before [init] are only logged.
 */
object TrackingSdk {
    private var sensors: SensorsDataAPI? = null

    /** [key] is the user's login id, if one is known. */
    fun init(context: Context, key: String) {
        sensors = SensorsDataAPI.sharedInstance(context)
        // An empty key skips login, and the user stays anonymous.
        if (key.isNotEmpty()) {
            sensors?.login(key)
        }
    }

    fun track(event: String, properties: JSONObject) {
        // Logged with all properties even before init, when sensors is still null.
        Log.i("TrackingSdk", "$event $properties")
        sensors?.track(event, properties)
    }
}
