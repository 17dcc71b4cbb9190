/*
 * Keeps the session and the launch flags in one object. Token and user id live in MMKV. Each flag
 * reads the in-memory CommonConfig, or, when that is null, decodes the saved JSON again on every
 * call without caching it.
 */
package com.galtavex.xmct.global

import com.dreamlin.data_core.interceptor.Common
import com.dreamlin.data_core.share.CoreMMKV
import com.galtavex.xmct.entity.CommonConfig
import com.google.gson.Gson

/** The app's global state; flags come from the config, or before it loads from the saved one. */
object GlobalInstance {
    /**
     * Renames the JVM getter so the property does not clash with the explicit getCommonConfig()
     * below.
     */
    @get:JvmName("commonConfig")
    var commonConfig: CommonConfig? = null

    var inviteCode: String = ""

    /** Token given at sign-in, exchanged for an access key on later launches. */
    var launchToken: String?
        get() = CoreMMKV.mmkv.decodeString("launchToken", null)
        set(value) {
            CoreMMKV.mmkv.encode("launchToken", value)
        }

    fun getCommonConfig() = commonConfig

    fun getToken(): String? = CoreMMKV.mmkv.decodeString("token", null)

    fun getUserId(): String? = CoreMMKV.mmkv.decodeString("userId", null)

    /**
     * Stores both values for later launches and puts the token into Common.headers for this
     * process.
     */
    fun setUser(token: String, userId: String) {
        CoreMMKV.mmkv.encode("token", token)
        CoreMMKV.mmkv.encode("userId", userId)
        Common.headers["token"] = token
    }

    private fun config(): CommonConfig? = commonConfig
        ?: CoreMMKV.mmkv.decodeString("commonConfig", null)?.let {
            Gson().fromJson(it, CommonConfig::class.java)
        }

    /**
     * A config missing both in memory and in storage reads as false for every flag.
     */
    private fun flag(read: CommonConfig.() -> Boolean) = config()?.read() == true

    fun isMarketVersion() = flag { marketVersion }

    fun isHideSplash() = flag { hideSplash }

    fun isMarketBlocked() = flag { marketBlocked }

    fun isRegionBlocked() = flag { regionBlocked }

    fun isNeedMarketAgreement() = flag { needMarketAgreement }

    fun isSkipLaunch() = flag { skipLaunch }

    /**
     * True only when the config asks for login and no token is saved, so an existing session skips
     * login.
     */
    fun isNeedLogin() = flag { needLogin } && getToken().isNullOrEmpty()

    fun isAdDisabled() = flag { adDisabled }

    fun isPermissionSkipped() = flag { permissionSkipped }

    fun isGroupRequest() = flag { groupRequest }
}
