/*
 * Shows the invite-to-earn screen. initViews points every click listener at this fragment, which
 * routes clicks through onViewClicked by view id, and it observes the view model's invite data to
 * build the styled income and limit texts. onResume asks the view model to reload invite data, the
 * share URL and user info, so the observer fires again each time the screen comes back. Clicks
 * share through the host activity, open the friend list, withdraw page or QR popup, or copy the
 * invite code. The stepShown field limits the step-reward popup to one showing per fragment
 * instance.
 */
package com.galtavex.xmct.business.invite

import share.ShareHelper
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import clipboard.copyToClipboard
import com.dreamlin.base.ui.NoBindActivity
import com.dreamlin.base.ui.VMFragment
import com.dreamlin.common.AlienScreeUtils
import com.dreamlin.utils.SpanUtils
import com.dreamlin.utils.Toast
import com.galtavex.xmct.R
import com.galtavex.xmct.business.withdraw.WithdrawFragment
import com.galtavex.xmct.databinding.FragmentInviteMoneyBinding
import com.galtavex.xmct.global.GlobalInstance
import money.formatIncome
import money.formatLimit
import stats.PageTracker

class InviteMoneyFragment : VMFragment<FragmentInviteMoneyBinding, InviteMoneyViewModel>() {
    override fun getLayoutId() = R.layout.fragment_invite_money

    override fun getViewModelClass() = InviteMoneyViewModel::class.java

    /**
     * Colour for the amount and unit in both limit texts.
     */
    private val highlightColor = Color.parseColor("#FFFFEAB0")
    private val stepVipTagColor = Color.parseColor("#FF604338")
    /**
     * Set once the step popup has been shown and never reset, so later loads on this instance open
     * no further popup.
     */
    private var stepShown = false

    override fun initViews() {
        // Records a page view under this screen's label each time the views are set up.
        PageTracker.track("邀请赚钱")
        binding.run {
            // Keep the back button below the status bar
            activity?.let {
                (col.ivBack.layoutParams as? ConstraintLayout.LayoutParams)?.topMargin =
                    AlienScreeUtils.getStatusBarHeight(it)
                // Assigning the params back calls setLayoutParams, which requests a new layout.
                // Changing topMargin in place alone does not.
                col.ivBack.layoutParams = col.ivBack.layoutParams
            }
            col.ivBack.setOnClickListener(this@InviteMoneyFragment)
            col.titleBar.setBackgroundResource(R.drawable.title_bar_bg)

            textSharePersonalQr.setOnClickListener(this@InviteMoneyFragment)

            btnBindInvite.setOnClickListener(this@InviteMoneyFragment)
            btnInvite.setOnClickListener(this@InviteMoneyFragment)

            btnInviteAlt.setOnClickListener(this@InviteMoneyFragment)
            btnPartnerInfo.setOnClickListener(this@InviteMoneyFragment)

            btnAddFriend.setOnClickListener(this@InviteMoneyFragment)

            ivDepositMoney.setOnClickListener(this@InviteMoneyFragment)
            ivMoneySquare.setOnClickListener(this@InviteMoneyFragment)
            ivRank.setOnClickListener(this@InviteMoneyFragment)
            ivInviteWeChat.setOnClickListener(this@InviteMoneyFragment)
            ivQr.setOnClickListener(this@InviteMoneyFragment)
            tvMyFriends.setOnClickListener(this@InviteMoneyFragment)


            // This runs on every emission, so each data load rebuilds the spans; the popup shows once.
            viewModel.inviteData().observe(this@InviteMoneyFragment) {

                // Builds one span run: the label, then the formatted income in red at size 44,
                // then the unit in red at size 24.
                SpanUtils.with(tvIncome)
                    .append("我的收益:")
                    .append(it.income.formatIncome())
                    .setForegroundColor(Color.parseColor("#FFEC4E28"))
                    .setFontSize(44, true)
                    .append("元")
                    .setForegroundColor(Color.parseColor("#FFEC4E28"))
                    .setFontSize(24, true)
                    .create()

                SpanUtils.with(tvFirstLimit)
                    .append("最高得")
                    .append((it.newCoopConf?.firstLimit ?: 1880000).formatLimit())
                    .setFontSize(28, true)
                    .setForegroundColor(highlightColor)
                    .append("元")
                    .setFontSize(20, true)
                    .setForegroundColor(highlightColor)
                    .create()

                SpanUtils.with(tvSecondLimit)
                    .append("最高得")
                    .append((it.newCoopConf?.secondLimit ?: 1000000).formatLimit())
                    .setFontSize(28, true)
                    .setForegroundColor(highlightColor)
                    .append("元")
                    .setFontSize(20, true)
                    .setForegroundColor(highlightColor)
                    .create()


                // Opens only for a positive reward difference. For example, a friendDiffReward of
                // 0 leaves stepShown false, so a later load with 5 can still open the popup once.
                if (it.friendDiffReward > 0 && !stepShown) {
                    stepShown = true
                    //弹窗
                    showPage(
                        PopupStep::class.java.name,
                        StepPopupFactory,
                        Bundle().apply {
                            // newCoopConf is passed even when it is null.
                            putParcelable("stepReward", it.newCoopConf)
                            putInt("need", it.validCondition)
                            putInt("reward", it.friendDiffReward)
                        }
                    )
                }
            }


        }
    }

    override fun onResume() {
        super.onResume()

        // Reloads on every resume, so returning from the friend list, withdraw page or a popup
        // refreshes the texts and re-runs the observer.
        viewModel.loadInviteData()
        viewModel.loadShareUrl()

        viewModel.loadUserInfo()
    }

    override fun bindViewModel() {
        binding.setViewModel(viewModel)
    }

    override fun onViewClicked(v: View) {
        super.onViewClicked(v)
        when (v.id) {
            R.id.iv_back -> {
                goBack()
            }

            R.id.iv_invite_wechat, R.id.text_share_personal_qr -> {
                (activity as? NoBindActivity)?.let {
                    // Nothing is shared if the host activity is not a NoBindActivity.
                    ShareHelper.share(it, "wechat")
                }
            }

            R.id.tv_my_friends, R.id.btn_partner_info -> {

                showPage(FriendsFragment::class.java.name, FriendsFragmentFactory, Bundle().apply {
                    // The condition may still be null if the view model has not loaded it yet; it
                    // is passed as is.
                    putString("validFriendCondition", viewModel.validFriendCondition().value)
                })
            }


            R.id.btn_invite, R.id.btn_invite_alt -> {
                // These buttons either share the invitation or open the friend list, depending on their label
                val btnText= if (v == binding.btnInvite) binding.btnInvite.text else binding.btnInviteAlt.text
                if(btnText=="邀请好友"){
                    (activity as? NoBindActivity)?.let {
                        ShareHelper.share(it, "wechat")
                    }
                }else{
                    showPage(
                        FriendsFragment::class.java.name,
                        FriendsFragmentFactory,
                        Bundle().apply {
                            putString("validFriendCondition", viewModel.validFriendCondition().value)
                        }
                    )
                }


            }

            R.id.btn_add_friend -> {
                // Copies the invite code held in GlobalInstance, then confirms with a toast.
                copyToClipboard(GlobalInstance.inviteCode)
                Toast.show("已复制我的邀请码")
            }

            R.id.ivMoneySquare ->
                openPage(WithdrawFragment::class.java.name, WithdrawFragmentFactory)


            R.id.iv_qr -> {
                // Does nothing until loadShareUrl has produced a URL.
                viewModel.shareUrl().value?.let {
                    showPage(
                        PopupQrCode::class.java.name,
                        QrCodePopupFactory,
                        Bundle().apply {
                            putString("shareUrl", it)
                        }
                    )
                }
            }
        }

    }

}
