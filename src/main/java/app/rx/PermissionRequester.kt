/*
 * Wraps the Activity Result API in RxJava. Each subscription to request registers a fresh
 * launcher, shows the permission dialog and emits one PermissionResult before completing.
 * isGranted and isRevoked are synchronous checks.
 */
package app.rx

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.atomic.AtomicInteger

/** The answer for permissions requested together, [name] listing them comma-separated. */
class PermissionResult(val name: String, val granted: Boolean, val shouldShowRationale: Boolean)

class PermissionRequester(private val activity: FragmentActivity) {

    fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    fun isRevoked(permission: String) =
        activity.packageManager.isPermissionRevokedByPolicy(permission, activity.packageName)

    /** Requests [permissions] and emits one combined [PermissionResult] once the user answers. */
    fun request(vararg permissions: String): Observable<PermissionResult> = Observable.create { emitter ->
        var launcher: ActivityResultLauncher<Array<String>>? = null
        // Registering straight on the registry can be done at any point in the lifecycle but needs
        // the manual unregister. The counter's key keeps requests that overlap apart.
        launcher = activity.activityResultRegistry.register(
            "permissions#" + keys.incrementAndGet(),
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            launcher?.unregister()
            // A permission that is absent from results counts as refused. Asking for A and B with
            // only A granted yields granted false.
            val refused = permissions.filter { results[it] != true }
            emitter.onNext(
                PermissionResult(
                    permissions.joinToString(","),
                    refused.isEmpty(),
                    refused.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
                )
            )
            emitter.onComplete()
        }
        launcher.launch(arrayOf(*permissions))
    }

    private companion object {
        val keys = AtomicInteger()
    }
}
