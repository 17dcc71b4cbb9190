/*
 * Collects device ids and network facts, mirroring each into Common.headers as it is set and
 * storing several in MMKV. init must run before initDeviceId, because the fallback device id is
 * the android id that init reads. The setters keep each field and its header in step, so writing
 * only one of them lets the two drift apart.
 */
package com.dreamlin.device

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.dreamlin.data_core.interceptor.Common
import com.dreamlin.data_core.share.CoreMMKV

/** Ids and facts of this device, sent with every request in [Common.headers]. */
@SuppressLint("HardwareIds", "MissingPermission")
object DeviceInfo {
    private var channel = ""
    private var deviceId: String? = null
    private var androidId = ""
    private var macAddress = ""

    fun getChannel() = channel

    fun getDeviceId() = deviceId

    fun setDeviceId(id: String?) {
        deviceId = id
        Common.headers["deviceId"] = id
    }

    fun setAndroidId(id: String) {
        androidId = id
        Common.headers["androidId"] = id
    }

    fun setMacAddress(mac: String) {
        macAddress = mac
        Common.headers["mac"] = mac
    }

    /** Reads the build's channel from the manifest and the android id. */
    fun init(context: Context) {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // A missing metaData bundle or CHANNEL key leaves the channel empty, not null.
        channel = info.metaData?.getString("CHANNEL").orEmpty()
        Common.headers["channel"] = channel
        setAndroidId(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty())
        CoreMMKV.mmkv.encode("localAndroidId", androidId)
    }

    fun initNetworkInfo(context: Context) {
        // This is null when there is no active network.
        Common.headers["network"] = context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.typeName
        setMacAddress(context.getSystemService(WifiManager::class.java)?.connectionInfo?.macAddress.orEmpty())
        CoreMMKV.mmkv.encode("localMacAddress", macAddress)
    }

    /** The IMEI where the system still gives it, else the android id. */
    fun initDeviceId(context: Context) {
        val telephony = context.getSystemService(TelephonyManager::class.java)
        // Reading the IMEI can throw without the permission. A failure, null or empty value falls
        // back to the android id, so an empty android id gives an empty device id.
        setDeviceId(runCatching { telephony?.imei }.getOrNull()?.ifEmpty { null } ?: androidId)
        CoreMMKV.mmkv.encode("localDeviceId", deviceId)
    }

    fun initPhoneInfo(context: Context) {
        Common.headers["operator"] = context.getSystemService(TelephonyManager::class.java)?.networkOperatorName
        Common.headers["model"] = Build.MODEL
    }
}
