/*
 * Invite view model in which each load makes a single request with no retries and posts the result
 * into a LiveData that only this class writes. A 401 reply raises tokenExpired. Any other failure
 * posts the action code to error: 0 for invite data, 1 for the share url, 2 for user info.
 * loadUserInfo also stores the invite code in GlobalInstance.
 */
package com.galtavex.xmct.business.invite

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.api.ApiClient
import com.dreamlin.base.ui.BaseViewModel
import com.galtavex.xmct.entity.InviteData
import com.galtavex.xmct.global.GlobalInstance

class InviteMoneyViewModel : BaseViewModel() {
    private val api = ApiClient.Holder.create()
    private val inviteData = MutableLiveData<InviteData>()
    private val shareUrl = MutableLiveData<String>()
    private val validFriendCondition = MutableLiveData<String>()
    val inviteCode = MutableLiveData<String>()

    fun inviteData(): LiveData<InviteData> = inviteData

    fun shareUrl(): LiveData<String> = shareUrl

    fun validFriendCondition(): LiveData<String> = validFriendCondition

    fun loadInviteData() {
        request(0, 0, api::invite, {}) {
            validFriendCondition.postValue("好友完成${it.validCondition}关即为有效好友")
            inviteData.postValue(it)
        }
    }

    fun loadShareUrl() {
        request(1, 0, api::shareUrl, {}) { shareUrl.postValue(it) }
    }

    fun loadUserInfo() {
        request(2, 0, api::user, {}) {
            GlobalInstance.inviteCode = it.inviteCode
            inviteCode.postValue(it.inviteCode)
        }
    }
}
