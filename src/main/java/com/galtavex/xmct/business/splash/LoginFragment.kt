/*
 * Login page whose one button posts the device id and channel to the server off the main thread.
 * On a key it stores the token and user id in GlobalInstance, also keeping the token as the launch
 * token. It then removes itself and calls onLogin. A failed call or empty body only shows a retry
 * toast.
 */
package com.galtavex.xmct.business.splash

import android.os.Bundle
import android.view.View
import app.api.ApiClient
import com.dreamlin.base.ui.BaseFragment
import com.dreamlin.device.DeviceInfo
import com.dreamlin.extension.toast
import com.galtavex.xmct.R
import com.galtavex.xmct.databinding.LayoutPageBinding
import com.galtavex.xmct.global.GlobalInstance

/**
 * Sign-in: the server gives the user's token, which is kept; then [onLogin] runs.
 */
class LoginFragment(private val onLogin: () -> Unit) : BaseFragment<LayoutPageBinding>() {
    override fun getLayoutId() = R.layout.layout_page

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.title.text = "登录"
        binding.message.text = "登录后开始游戏"
        binding.positive.text = "一键登录"
        binding.negative.visibility = View.GONE
        binding.positive.setOnClickListener { login() }
    }

    private fun login() {
        // The device id is null until DeviceInfo.initDeviceId has run.
        val body = mapOf("deviceId" to DeviceInfo.getDeviceId(), "channel" to DeviceInfo.getChannel())
        load({ ApiClient.Holder.create().login(body).execute().body()?.data }) { key ->
            if (key == null) {
                requireContext().toast(R.string.please_try_again_later)
                return@load
            }
            GlobalInstance.setUser(key.token, key.userId)
            GlobalInstance.launchToken = key.token
            goBack()
            onLogin()
        }
    }
}
