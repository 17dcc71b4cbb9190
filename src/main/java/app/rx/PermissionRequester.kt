package app.rx

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.atomic.AtomicInteger

/**
 * The answer for the permissions requested together: [name] lists them comma-separated,
 * [granted] when all are, [shouldShowRationale] when a refused one may still be asked for.
 */
class PermissionResult(val name: String, val granted: Boolean, val shouldShowRationale: Boolean)

/** Asks the system for runtime permissions through [activity]. */
class PermissionRequester(private val activity: FragmentActivity) {

    fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /** Whether a policy has revoked the permission. */
    fun isRevoked(permission: String) =
        activity.packageManager.isPermissionRevokedByPolicy(permission, activity.packageName)

    /** Requests [permissions] and emits one combined [PermissionResult] once the user answers. */
    fun request(vararg permissions: String): Observable<PermissionResult> = Observable.create { emitter ->
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
            "permissions#" + keys.incrementAndGet(),
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            launcher?.unregister()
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
