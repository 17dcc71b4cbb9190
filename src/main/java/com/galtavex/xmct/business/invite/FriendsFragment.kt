/*
 * Page that hides its positive button, goes back on the negative one and loads the friend list off
 * the main thread. The message puts the condition text above one friend per line. It shows a
 * failure text instead when the call or its body fails.
 */
package com.galtavex.xmct.business.invite

import android.os.Bundle
import android.view.View
import app.api.ApiClient
import com.dreamlin.base.ui.BaseFragment
import com.galtavex.xmct.R
import com.galtavex.xmct.databinding.LayoutPageBinding

/** The user's friends, under the "validFriendCondition" it is given. */
class FriendsFragment : BaseFragment<LayoutPageBinding>() {
    override fun getLayoutId() = R.layout.layout_page

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.title.text = "我的好友"
        binding.positive.visibility = View.GONE
        binding.negative.text = "返回"
        binding.negative.setOnClickListener { goBack() }
        val condition = arguments?.getString("validFriendCondition").orEmpty()
        load({ ApiClient.Holder.create().friends().execute().body()?.data }) { friends ->
            binding.message.text = condition + "\n" + (friends?.joinToString("\n") ?: "好友列表加载失败")
        }
    }
}
