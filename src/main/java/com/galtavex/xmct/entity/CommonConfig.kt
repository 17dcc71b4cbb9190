/*
 * Carries the server's launch flags, permission rules and ad settings. save() puts one instance
 * both in memory and in MMKV as Gson JSON under the commonConfig key, where GlobalInstance reads
 * it back when nothing is held in memory.
 */
package com.galtavex.xmct.entity

import com.dreamlin.data_core.share.CoreMMKV
import com.galtavex.xmct.global.GlobalInstance
import com.google.gson.Gson

class AdConf(val splash: String? = null)

class CommonConfig(
    val marketReview: Boolean = false,
    val marketVersion: Boolean = false,
    val marketBlocked: Boolean = false,
    val regionBlocked: Boolean = false,
    val needMarketAgreement: Boolean = false,
    val hideSplash: Boolean = false,
    val skipLaunch: Boolean = false,
    val needLogin: Boolean = false,
    val adDisabled: Boolean = false,
    val permissionSkipped: Boolean = false,
    val groupRequest: Boolean = false,
    val onlineReport: Boolean? = null,
    val permissions: List<PermissionConf>? = null,
    private val ad: AdConf? = null
) {
    /**
     * Exposes the private ad settings, which Gson still writes and reads by field.
     */
    fun adConf() = ad

    /** Makes this the app's config, and keeps it for the next launch. */
    fun save() {
        GlobalInstance.commonConfig = this
        CoreMMKV.mmkv.encode("commonConfig", Gson().toJson(this))
    }
}
