/*
 * Page that hides its positive button, goes back on the negative one and loads the user off the
 * main thread. It shows the balance through formatIncome, or a failure text when the call or its
 * body fails.
 */
package com.galtavex.xmct.business.withdraw

import android.os.Bundle
import android.view.View
import app.api.ApiClient
import com.dreamlin.base.ui.BaseFragment
import com.galtavex.xmct.R
import com.galtavex.xmct.databinding.LayoutPageBinding
import money.formatIncome

/** The withdraw page: the user's balance. */
class WithdrawFragment : BaseFragment<LayoutPageBinding>() {
    override fun getLayoutId() = R.layout.layout_page

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.title.text = "提现"
        binding.positive.visibility = View.GONE
        binding.negative.text = "返回"
        binding.negative.setOnClickListener { goBack() }
        load({ ApiClient.Holder.create().user().execute().body()?.data }) { user ->
            binding.message.text = user?.let { "可提现余额：${it.balance.formatIncome()}元" } ?: "余额加载失败"
        }
    }
}
