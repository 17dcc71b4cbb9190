/*
 * Holds one WeChat API object for the app, built on first use from the application context with
 * signature checking on, and registers it under APP_ID.
 */
package com.galtavex.xmct.wxapi

import android.content.Context
import com.galtavex.xmct.application.App
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** The app's link to WeChat. */
object WXPlatform {
    const val APP_ID = "wx_xmct"

    val api: IWXAPI by lazy { WXAPIFactory.createWXAPI(App.getContext(), APP_ID, true) }

    fun registerApp(context: Context) = api.registerApp(APP_ID)
}
