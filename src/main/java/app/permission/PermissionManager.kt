/*
 * Decides which runtime permissions to ask for, asks for them, and then starts only the parts of
 * the app whose permissions are actually held. requestPermissions picks a permission config for
 * the device channel, builds the list of names to ask for, and sends each result to
 * handlePermissionResult. That method either asks again, opens the app's system settings page, or
 * calls initWithPermissions and then the caller's callback. Once location is running, this object
 * is itself the location listener and uploads location when the stored day-of-year differs from
 * today's. SDK and analytics setup check a flag without the lock and again under it, so repeated
 * calls run the setup once.
 */
package app.permission

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.ACCESS_WIFI_STATE
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.env.EnvConfig
import app.location.LocationHelper
import app.rx.PermissionRequester
import app.rx.PermissionResult
import app.sdk.SdkInitializer
import app.startup.StartupReporter
import app.tracking.TrackingSdk
import app.usecase.UploadLocationUseCase
import com.dreamlin.data_core.interceptor.Common
import com.dreamlin.data_core.share.CoreMMKV
import com.dreamlin.device.DeviceInfo
import com.galtavex.xmct.application.App
import com.galtavex.xmct.entity.PermissionConf
import com.galtavex.xmct.global.GlobalInstance
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tencent.bugly.crashreport.CrashReport
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.GlobalScope

object PermissionManager : LocationHelper.Listener {
    /**
     * Volatile so that the unlocked early return in initSdk sees a value written under sdkLock on
     * another thread.
     */
    @Volatile
    private var initialized = false
    private val sdkLock = ReentrantLock()

    /**
     * Written only through setAnalyticsInitialized; initAnalytics reads it both before and after
     * taking sensorsLock.
     */
    private var analyticsInitialized = false
    private val sensorsLock = ReentrantLock()

    /**
     * One day in milliseconds (86,400,000); collectPermissionsToRequest waits ONE_DAY * 2, which
     * is 172,800,000 ms, between throttled asks.
     */
    private const val ONE_DAY = 24 * 60 * 60 * 1000L

    /**
     * The JVM name keeps this generated getter from clashing with the public getUseCase() method;
     * the use case is built by UploadLocationUseCaseFactory on first access.
     */
    @get:JvmName("lazyUseCase")
    private val useCase: UploadLocationUseCase by lazy(UploadLocationUseCaseFactory)

    /**
     * Handles one emitted result. A grant always continues. A group request always continues.
     * Otherwise a denial whose rationale can still be shown asks again, through the whole
     * selection in requestPermissions, when there is no config or a named permission is forced. A
     * permanent denial opens the settings page in those same cases. In every other case the flow
     * continues as if granted.
     */
    private fun handlePermissionResult(
        activity: FragmentActivity,
        afterPermission: () -> Unit,
        groupRequest: Boolean,
        hasConf: Boolean,
        permissionConf: PermissionConf?,
        response: PermissionResult
    ) {
        if (response.granted) {
            initWithPermissions(activity)
            afterPermission()
            return
        }

        if (response.shouldShowRationale) {
            when {
                groupRequest -> {
                    initWithPermissions(activity)
                    afterPermission()
                }

                !hasConf -> {
                    requestPermissions(activity, afterPermission)
                }

                isAnyPermissionForced(permissionConf, response.name) -> {
                    requestPermissions(activity, afterPermission)
                }

                else -> {
                    initWithPermissions(activity)
                    afterPermission()
                }
            }
            return
        }

        when {
            groupRequest -> {
                initWithPermissions(activity)
                afterPermission()
            }

            !hasConf -> {
                // On this path afterPermission is not called here; the activity gets request code
                // 34 back when the settings screen closes.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", activity.packageName, null)
                }
                activity.startActivityForResult(intent, 34)
            }

            isAnyPermissionForced(permissionConf, response.name) -> {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", activity.packageName, null)
                }
                activity.startActivityForResult(intent, 34)
            }

            else -> {
                initWithPermissions(activity)
                afterPermission()
            }
        }
    }

    /**
     * Returns true when any comma-separated name in permissions is forced, and any name outside
     * the four mapped ones counts as forced. It is reached only when hasConf is true, so
     * permissionConf is non-null. Example: phone.force false and location.force true for
     * "READ_PHONE_STATE, ACCESS_FINE_LOCATION" gives true.
     */
    private fun isAnyPermissionForced(permissionConf: PermissionConf?, permissions: String): Boolean {
        var result = false
        permissions.split(',').forEach {
            val forced = when (it.trim()) {
                READ_PHONE_STATE -> permissionConf!!.phone.force
                ACCESS_FINE_LOCATION -> permissionConf!!.location.force
                READ_EXTERNAL_STORAGE -> permissionConf!!.storage.force
                WRITE_EXTERNAL_STORAGE -> permissionConf!!.storage.force
                else -> true
            }
            if (forced) {
                result = true
            }
        }
        return result
    }

    /**
     * Error handler for the permission stream: it only prints the trace, so neither
     * initWithPermissions nor afterPermission runs on this path.
     */
    private val logError = { it: Throwable ->
        it.printStackTrace()
    }

    /**
     * Example: the stored day is 45 and today is 46 with a token, so 46 is stored and one upload
     * starts. Later updates on day 46 skip. Without a token nothing is stored, so a later update
     * tries again. It returns true in every case.
     */
    override fun onLocationUpdate(
        latitude: Double,
        longitude: Double,
        coordinateAbnormal: Boolean
    ): Boolean {
        val dayOfYear = Calendar.getInstance(Locale.CHINA)
            .get(Calendar.DAY_OF_YEAR)
        // Defaults to 0, which DAY_OF_YEAR (1 to 366) never equals, so the first update with a
        // token uploads.
        val lastDay = CoreMMKV.mmkv.decodeInt("lbsUploadDay", 0)
        val token = GlobalInstance.getToken()
        if (!token.isNullOrEmpty() && dayOfYear != lastDay) {
            CoreMMKV.mmkv.encode("lbsUploadDay", dayOfYear)
            uploadLocation()
        }
        return true
    }

    fun requestPermissions(activity: FragmentActivity, afterPermission: () -> Unit) {
        // With both flags set, no permission is asked for and nothing is initialised here.
        if (GlobalInstance.isPermissionSkipped() && App.isRestricted()) {
            afterPermission()
            return
        }
        val rxPermissions = PermissionRequester(activity)

        val commonConfig = GlobalInstance.getCommonConfig()
        // Without a common config the callback runs at once, and initWithPermissions is not
        // called.
        if (commonConfig == null) {
            afterPermission()
            return
        }
        // Takes the first entry whose comma-separated channel list contains this device's channel
        // and whose version is not above "1.1.3", falling back to a "all" entry. Example: version
        // "1.2.0" compares to -1 and is skipped, while "1.1.3" gives 0 and is kept. A non-numeric
        // version also returns -1, so it is skipped too.
        val lastConf = commonConfig.permissions?.firstOrNull {
            it.channel.split(",").contains(DeviceInfo.getChannel())
                    && PrivacyAgreement.compareVersions("1.1.3", it.version) != -1
        } ?: commonConfig.permissions?.firstOrNull {
            it.channel == "all"
                    && PrivacyAgreement.compareVersions("1.1.3", it.version) != -1
        }

        val hasConf = lastConf != null
        val groupRequest = GlobalInstance.isGroupRequest() && App.isRestricted()
        val needRequestPermissions = arrayListOf<String>()
        if (groupRequest) {
            collectPermissionsToRequest(lastConf, rxPermissions, needRequestPermissions)
        } else {
            // With no config, each permission not granted or revoked is asked for on every call,
            // with no throttling. Phone state is asked for only below API 29.
            if (!hasConf) {
                if (Build.VERSION.SDK_INT < 29) {
                    if (!rxPermissions.isGranted(READ_PHONE_STATE) || rxPermissions.isRevoked(READ_PHONE_STATE)) {
                        needRequestPermissions.add(READ_PHONE_STATE)
                    }
                }

                if (!rxPermissions.isGranted(ACCESS_FINE_LOCATION) || rxPermissions.isRevoked(
                        ACCESS_FINE_LOCATION
                    )
                ) {
                    needRequestPermissions.add(ACCESS_FINE_LOCATION)
                }

                if (!rxPermissions.isGranted(WRITE_EXTERNAL_STORAGE) || rxPermissions.isRevoked(
                        WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    needRequestPermissions.add(WRITE_EXTERNAL_STORAGE)
                }

                if (!rxPermissions.isGranted(READ_EXTERNAL_STORAGE) || rxPermissions.isRevoked(
                        READ_EXTERNAL_STORAGE
                    )
                ) {
                    needRequestPermissions.add(READ_EXTERNAL_STORAGE)
                }
            } else {
                collectPermissionsToRequest(lastConf, rxPermissions, needRequestPermissions)
            }
        }

        // Nothing left to ask for, so startup continues at once with whatever is already granted.
        if (needRequestPermissions.isEmpty()) {
            initWithPermissions(activity)
            afterPermission()
            return
        }

        try {
            rxPermissions.request(
                *needRequestPermissions.toTypedArray()
            ).subscribe(
                { response ->
                    handlePermissionResult(
                        activity,
                        afterPermission,
                        groupRequest,
                        hasConf,
                        lastConf,
                        response
                    )
                },
                logError
            )
        } catch (e: Exception) {
            // A synchronous failure from the request is reported and startup continues without
            // initWithPermissions.
            e.printStackTrace()
            CrashReport.postCatchedException(e)
            afterPermission()
        }
    }

    /**
     * Appends to permissions for each group (phone, location, storage) that the config applies, or
     * all groups when the group flag is set. A group that is not forced, or any group when
     * conditionConf is true, is throttled: it is added at most once per two days, whether or not
     * it is already granted. A forced group is added whenever it is not granted or is revoked.
     */
    fun collectPermissionsToRequest(
        lastConf: PermissionConf?,
        rxPermissions: PermissionRequester,
        permissions: ArrayList<String>
    ) {
        val groupRequest = GlobalInstance.isGroupRequest()
        // Unlike groupRequest, this also needs App.isRestricted(); when it is true, even forced
        // groups fall into the throttled branch.
        val conditionConf = groupRequest && App.isRestricted()

        if (Build.VERSION.SDK_INT < 29) {
            if (lastConf?.phone?.apply == true || groupRequest) {
                val withCondition = lastConf?.phone?.force == true
                if (!withCondition || conditionConf) {
                    val save = CoreMMKV.mmkv.decodeLong("lastRequestPhone", 0L)
                    val now = System.currentTimeMillis()
                    // Example: the stored value starts at 0, so the first check passes. If phone
                    // was last added at time t, it is added again only at t + 172,800,000 or
                    // later.
                    if (now - save >= ONE_DAY * 2) {
                        permissions.add(READ_PHONE_STATE)
                        // The timestamp is stored when the name is added to the list, before the
                        // user answers, so a denial still starts the two-day wait.
                        CoreMMKV.mmkv.encode("lastRequestPhone", now)
                    }
                } else {
                    if (!rxPermissions.isGranted(READ_PHONE_STATE) || rxPermissions.isRevoked(
                            READ_PHONE_STATE
                        )
                    ) {
                        permissions.add(READ_PHONE_STATE)
                    }
                }
            }
        }

        if (lastConf?.location?.apply == true || groupRequest) {
            val withCondition = lastConf?.location?.force == true
            if (!withCondition || conditionConf) {
                val save = CoreMMKV.mmkv.decodeLong("lastRequestLocation", 0L)
                val now = System.currentTimeMillis()
                if (now - save >= ONE_DAY * 2) {
                    permissions.add(ACCESS_FINE_LOCATION)
                    CoreMMKV.mmkv.encode("lastRequestLocation", now)
                }
            } else {
                if (!rxPermissions.isGranted(ACCESS_FINE_LOCATION) || rxPermissions.isRevoked(
                        ACCESS_FINE_LOCATION
                    )
                ) {
                    permissions.add(ACCESS_FINE_LOCATION)
                }
            }
        }

        if (lastConf?.storage?.apply == true || groupRequest) {
            val withCondition = lastConf?.storage?.force == true
            if (!withCondition || conditionConf) {
                val save = CoreMMKV.mmkv.decodeLong("lastRequestStorage", 0L)
                val now = System.currentTimeMillis()
                if (now - save >= ONE_DAY * 2) {
                    // Both storage permissions are added together under one shared timestamp.
                    permissions.add(WRITE_EXTERNAL_STORAGE)
                    permissions.add(READ_EXTERNAL_STORAGE)
                    CoreMMKV.mmkv.encode("lastRequestStorage", now)
                }
            } else {
                if (!rxPermissions.isGranted(WRITE_EXTERNAL_STORAGE) || rxPermissions.isRevoked(
                        WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    permissions.add(WRITE_EXTERNAL_STORAGE)
                }

                if (!rxPermissions.isGranted(READ_EXTERNAL_STORAGE) || rxPermissions.isRevoked(
                        READ_EXTERNAL_STORAGE
                    )
                ) {
                    permissions.add(READ_EXTERNAL_STORAGE)
                }
            }
        }
    }

    /**
     * Copies the stored device id, Android id, MAC address and oaid into DeviceInfo and the shared
     * request headers. It returns true when the device id or the oaid is empty. The oaid header is
     * set even when the value is empty.
     */
    fun hasMissingDeviceIds(): Boolean {
        // Sync device info from MMKV
        DeviceInfo.setDeviceId(CoreMMKV.mmkv.decodeString("localDeviceId", null))
        // The Android id and MAC address become "" when absent, but the device id is passed on as
        // stored, possibly null.
        DeviceInfo.setAndroidId(CoreMMKV.mmkv.decodeString("localAndroidId", null) ?: "")
        DeviceInfo.setMacAddress(CoreMMKV.mmkv.decodeString("localMacAddress", null) ?: "")
        val savedOaid = CoreMMKV.mmkv.decodeString("oaid", "")
        Common.headers["oaid"] = savedOaid
        val hasLocalDeviceId = DeviceInfo.getDeviceId().orEmpty().isNotEmpty()
        val hasOaid = savedOaid.orEmpty().isNotEmpty()
        return !hasLocalDeviceId || !hasOaid
    }

    fun getUseCase(): UploadLocationUseCase {
        return useCase
    }

    fun isAnalyticsInitialized(): Boolean = analyticsInitialized

    /**
     * Selects the analytics project from EnvConfig.isTest(). The flag is set before
     * TrackingSdk.init, so if that call throws, later calls will not retry it.
     */
    fun initAnalytics() {
        if (analyticsInitialized) return
        sensorsLock.withLock {
            if (isAnalyticsInitialized()) return
            val saConfigOptions = SAConfigOptions(
                if (EnvConfig.isTest()) "https://analytics.example/data/v1?project=test"
                else "https://analytics.example/data/v1?project=mvp"
            )
            saConfigOptions.enableLog(false)
            SensorsDataAPI.sharedInstance(
                App.getContext(),
                saConfigOptions
            )
            //设置初始化标志
            setAnalyticsInitialized(true)
            TrackingSdk.init(App.getContext(), "")
        }
    }

    /**
     * context may be null and is passed to SdkInitializer as is, while DeviceInfo always uses the
     * application context. The flag is set last, so a throwing step leaves it false and a later
     * call retries.
     */
    fun initSdk(context: Context? = null) {
        if (initialized) return
        sdkLock.withLock {
            if (isSdkInitialized()) return
            SdkInitializer.preInit(context)
            SdkInitializer.init(context, SdkInitCallback())
            DeviceInfo.init(App.getContext())
            setSdkInitialized(true)
        }
    }

    /**
     * Runs after every path that continues from a result. initAnalytics does nothing after its
     * first success. Location starts only with fine location. Network info needs either network or
     * Wi-Fi state. Device id and phone info need phone state.
     */
    fun initWithPermissions(context: Context) {
        initAnalytics()
        StartupReporter.report("", "")
        if (ContextCompat.checkSelfPermission(
                context,
                ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            LocationHelper.prepare()
            LocationHelper.addListener(this)
            LocationHelper.start()
        }
        if (ContextCompat.checkSelfPermission(
                context,
                ACCESS_NETWORK_STATE
            ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                context, ACCESS_WIFI_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            DeviceInfo.initNetworkInfo(App.getContext())
        }
        if (ContextCompat.checkSelfPermission(
                context,
                READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            DeviceInfo.initDeviceId(App.getContext())
            DeviceInfo.initPhoneInfo(App.getContext())
        }
    }

    fun isSdkInitialized(): Boolean {
        return initialized
    }

    fun setSdkInitialized(initialized: Boolean) {
        this.initialized = initialized
    }

    fun setAnalyticsInitialized(initialized: Boolean) {
        this.analyticsInitialized = initialized
    }

    /**
     * Sends the user id ("" when absent) and the administrative fields of the last known location,
     * each null when there is none. Latitude and longitude are sent as 0.0. It runs in GlobalScope
     * with an empty callback.
     */
    private fun uploadLocation() {
        useCase(
            hashMapOf(
                "userId" to (GlobalInstance.getUserId().orEmpty()),
                "latitude" to 0.0,
                "longitude" to 0.0,
                "province" to LocationHelper.getLastLocation()?.province,
                "city" to LocationHelper.getLastLocation()?.city,
                "cityCode" to LocationHelper.getLastLocation()?.cityCode,
                "district" to LocationHelper.getLastLocation()?.district,
                "adcode" to LocationHelper.getLastLocation()?.adCode
            ),
            GlobalScope,
            { }
        )
    }
}
