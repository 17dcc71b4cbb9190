/*
 * Keeps the privacy-consent flag in MMKV, compares dotted version strings numerically part by
 * part, and opens the in-app web page built from the user id.
 */
package app.permission

import android.os.Bundle
import com.dreamlin.base.ui.NoBindActivity
import com.dreamlin.data_core.share.CoreMMKV
import com.dreamlin.extension.openActivity
import com.dreamlin.utils.ThreadUtils
import com.galtavex.xmct.common.component.WebActivity
import com.galtavex.xmct.global.GlobalInstance
import com.tencent.bugly.crashreport.CrashReport

object PrivacyAgreement {
    private const val KEY_AGREE = "keyAgree"

    fun saveAgreement() {
        CoreMMKV.mmkv.encode(KEY_AGREE, true)
    }

    /** Compare two dot-separated version strings like "1.2.3".
     * @return 1 if v1 > v2, 0 if equal, -1 if v1 < v2 or a part is not a number. */
    fun compareVersions(version1: String, version2: String): Int {
        // Parts are compared as numbers, so "1.10" against "1.9" gives 1. A shorter string counts
        // its missing parts as 0: "1.1" against "1.1.3" gives -1, and "1.2" equals "1.2.0".
        val a = version1.split('.')
        val b = version2.split('.')
        val max = maxOf(a.size, b.size)
        for (i in 0 until max) {
            var va = 0
            var vb = 0
            try {
                va = if (i < a.size) a[i].toInt() else 0
                vb = if (i < b.size) b[i].toInt() else 0
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                CrashReport.postCatchedException(e, ThreadUtils.thread)
                // Callers cannot tell a parse failure from "less than", because both return -1.
                return -1
            }
            val diff = va - vb
            if (diff != 0) return if (diff > 0) 1 else -1
        }
        return 0
    }

    fun isAgreed(): Boolean {
        // This is false until saveAgreement has run once.
        return CoreMMKV.mmkv.decodeBool(KEY_AGREE, false)
    }

    fun openWebPage(activity: NoBindActivity) {
        val url = GlobalInstance.getUserId() + "&appVersion=1.1.3"
        val bundle = Bundle()
        bundle.putString("title", "")
        bundle.putString("linkUrl", LinkUrls.toLinkUrl(url))
        activity.openActivity(WebActivity::class.java, bundle)
    }


}
