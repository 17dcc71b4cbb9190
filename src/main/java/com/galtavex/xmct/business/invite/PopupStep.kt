/*
 * Dialog that reads need, reward and an optional stepReward CoopConf from its arguments and builds
 * one message from them. The stage-limit line is added only when stepReward is present.
 */
package com.galtavex.xmct.business.invite

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galtavex.xmct.entity.CoopConf
import money.formatIncome
import money.formatLimit

/** The step reward: the "need" friends still to invite for the "reward", and the "stepReward" limits. */
class PopupStep : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        @Suppress("DEPRECATION")
        val steps = args.getParcelable<CoopConf>("stepReward")
        val limits = steps?.let { "\n第一阶段最高${it.firstLimit.formatLimit()}元，第二阶段最高${it.secondLimit.formatLimit()}元" }
        // Missing int arguments read as 0, so an empty bundle shows zero friends and a zero
        // reward.
        return AlertDialog.Builder(requireContext())
            .setTitle("阶段奖励")
            .setMessage("再邀请${args.getInt("need")}位有效好友可得${args.getInt("reward").toLong().formatIncome()}元" + limits.orEmpty())
            .setPositiveButton("去邀请", null)
            .create()
    }
}
