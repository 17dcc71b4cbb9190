package com.galtavex.xmct.business.splash

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.api.ApiClient
import com.dreamlin.base.ui.BaseViewModel
import com.galtavex.xmct.entity.AccessKey
import com.galtavex.xmct.entity.CommonConfig
import com.galtavex.xmct.global.GlobalInstance

/**
 * Loads the launch from the server. Each load tries [retries] more times before it posts its
 * action code (0 config, 1 access key, 2 lock query, 3 launch state, 4 home data) as an error.
 */
class SplashViewModel : BaseViewModel() {
    private val api = ApiClient.Holder.create()
    private val accessKey = MutableLiveData<AccessKey>()
    private val config = MutableLiveData<CommonConfig>()
    private val lock = MutableLiveData<Boolean>()

    fun accessKeyLiveData(): LiveData<AccessKey> = accessKey

    fun configLiveData(): LiveData<CommonConfig> = config

    /**
     * Mutable, unlike the other getters, so callers can set it.
     */
    fun lockLiveData(): MutableLiveData<Boolean> = lock

    fun retry(retries: Int = 1) {
        // Passing ::retry as again means each retry calls this with one fewer left; the default of
        // 1 gives two tries.
        request(0, retries, api::config, ::retry) { config.postValue(it) }
    }

    fun loadAccessKey(retries: Int = 1) {
        // launchToken is read again on each try, so a login in between is picked up.
        request(1, retries, { api.accessKey(mapOf("launchToken" to GlobalInstance.launchToken)) }, ::loadAccessKey) {
            // The new token replaces the stored one before observers are notified.
            GlobalInstance.setUser(it.token, it.userId)
            accessKey.postValue(it)
        }
    }

    fun queryLock(retries: Int = 1) {
        request(2, retries, api::lock, ::queryLock) { lock.postValue(it) }
    }

    /** Loads what home needs. */
    fun reloadData(retries: Int = 1) {
        // Action code 4. On success only GlobalInstance changes; no LiveData is posted.
        request(4, retries, api::user, ::reloadData) { GlobalInstance.inviteCode = it.inviteCode }
    }

    /**
     * Always uses the default of one retry.
     */
    fun prepareData() = reloadData()

    fun fetchLaunchState() {
        // Loads config again as action 3, with no retry. save and startReportTimer run on an IO
        // thread.
        request(3, 0, api::config, {}) {
            it.save()
            SplashActivity.startReportTimer()
        }
    }
}
