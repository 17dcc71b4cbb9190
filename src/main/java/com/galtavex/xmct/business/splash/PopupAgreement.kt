/*
 * Agreement page on the shared layout. Tapping the message passes the hosting activity to
 * PrivacyAgreement.openWebPage, and either button removes the page, then passes 0 or 1 to
 * onResult. title is open so that a subclass can replace it.
 */
package com.galtavex.xmct.business.splash

import android.os.Bundle
import android.view.View
import app.permission.PrivacyAgreement
import com.dreamlin.base.ui.BaseFragment
import com.dreamlin.base.ui.NoBindActivity
import com.galtavex.xmct.R
import com.galtavex.xmct.databinding.LayoutPageBinding

/** The privacy agreement; [onResult] gets 0 when the user agrees, 1 when not. */
open class PopupAgreement(private val onResult: (Int) -> Unit) : BaseFragment<LayoutPageBinding>() {
    open val title = "用户协议与隐私政策"

    override fun getLayoutId() = R.layout.layout_page

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.title.text = title
        binding.message.text = "请阅读并同意《用户协议》与《隐私政策》后开始使用。点此查看隐私政策。"
        binding.message.setOnClickListener {
            (activity as? NoBindActivity)?.let { PrivacyAgreement.openWebPage(it) }
        }
        binding.positive.text = "同意"
        binding.negative.text = "不同意"
        binding.positive.setOnClickListener { choose(0) }
        binding.negative.setOnClickListener { choose(1) }
    }

    /**
     * goBack comes first, so onResult runs after the removal is scheduled and may put up another
     * page.
     */
    private fun choose(result: Int) {
        goBack()
        onResult(result)
    }

    /** The user has to choose. */
    override fun handleBackPressed() = true
}
