/*
 * Sends the user's invite link to a WeChat chat through WXPlatform's shared API, or shows a toast
 * instead.
 */
package share

import app.env.EnvConfig
import com.dreamlin.base.ui.NoBindActivity
import com.dreamlin.utils.Toast
import com.galtavex.xmct.global.GlobalInstance
import com.galtavex.xmct.wxapi.WXPlatform
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject

object ShareHelper {
    /** Shares the user's invite link to [channel]; "wechat" is the one there is. */
    fun share(activity: NoBindActivity, channel: String) {
        // Any channel other than wechat gets the same not-installed toast as a phone without
        // WeChat.
        if (channel != "wechat" || !WXPlatform.api.isWXAppInstalled) {
            Toast.show("未安装微信，无法分享")
            return
        }
        // The link is the environment's base URL with the invite code from GlobalInstance as its
        // query.
        val page = WXWebpageObject(EnvConfig.baseUrl() + "invite?code=" + GlobalInstance.inviteCode)
        val message = WXMediaMessage(page).apply { title = activity.getString(com.galtavex.xmct.R.string.app_name) }
        WXPlatform.api.sendReq(SendMessageToWX.Req().apply {
            this.message = message
            scene = SendMessageToWX.Req.WXSceneSession
        })
    }
}
