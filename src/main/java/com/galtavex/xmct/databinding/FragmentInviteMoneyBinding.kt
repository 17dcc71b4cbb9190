/*
 * Looks up the invite page's views under root into typed fields when the binding is built, with
 * the included title bar in its own LayoutTitleBarBinding, and then feeds an
 * InviteMoneyViewModel's LiveData into two of those text views. Each lookup is assigned to a
 * non-null type, so a layout missing any of these ids makes construction throw a
 * NullPointerException.
 */
package com.galtavex.xmct.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.galtavex.xmct.R
import com.galtavex.xmct.business.invite.InviteMoneyViewModel

class FragmentInviteMoneyBinding(val root: View) {
    val col = LayoutTitleBarBinding(root.findViewById(R.id.col))
    val tvIncome: TextView = root.findViewById(R.id.tv_income)
    val tvFirstLimit: TextView = root.findViewById(R.id.tv_first_limit)
    val tvSecondLimit: TextView = root.findViewById(R.id.tv_second_limit)
    val tvInviteCode: TextView = root.findViewById(R.id.tv_invite_code)
    val tvCondition: TextView = root.findViewById(R.id.tv_condition)
    val btnInvite: Button = root.findViewById(R.id.btn_invite)
    val btnInviteAlt: Button = root.findViewById(R.id.btn_invite_alt)
    val btnAddFriend: Button = root.findViewById(R.id.btn_add_friend)
    val btnBindInvite: Button = root.findViewById(R.id.btn_bind_invite)
    val btnPartnerInfo: Button = root.findViewById(R.id.btn_partner_info)
    val ivInviteWeChat: TextView = root.findViewById(R.id.iv_invite_wechat)
    val textSharePersonalQr: TextView = root.findViewById(R.id.text_share_personal_qr)
    val ivQr: TextView = root.findViewById(R.id.iv_qr)
    val tvMyFriends: TextView = root.findViewById(R.id.tv_my_friends)
    val ivDepositMoney: TextView = root.findViewById(R.id.iv_deposit_money)
    val ivMoneySquare: TextView = root.findViewById(R.id.ivMoneySquare)
    val ivRank: TextView = root.findViewById(R.id.iv_rank)

    /** Shows the user's invite code and the friend condition from [viewModel]. */
    fun setViewModel(viewModel: InviteMoneyViewModel) {
        // Observing needs a lifecycle owner on the view tree; while root and its parents carry
        // none, the call returns without observing, so this binding never sets either text.
        val owner = root.findViewTreeLifecycleOwner() ?: return
        // Each emitted code replaces the whole text, behind the fixed my-invite-code label.
        viewModel.inviteCode.observe(owner) { tvInviteCode.text = "我的邀请码：$it" }
        viewModel.validFriendCondition().observe(owner) { tvCondition.text = it }
    }
}

class LayoutTitleBarBinding(val root: View) {
    val ivBack: TextView = root.findViewById(R.id.iv_back)
    val titleBar: TextView = root.findViewById(R.id.title_bar)
}
