/*
 * Drives app start-up from the splash screen: it waits for the privacy agreement, asks the view
 * model for an access key or config, and then routes to a login fragment, a market screen or the
 * main game activity. Results come back through LiveData observers attached in onCreate. A loaded
 * config either opens home at once or, when market review is on, settles a stored or queried lock
 * state before requesting permissions and loading a splash ad. Errors show retry dialogs that
 * rerun a numbered view model step. The companion object owns a process-wide timer that posts an
 * online report every minute.
 */
package com.galtavex.xmct.business.splash

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Process
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.dreamlin.base.ui.BaseFragment
import com.dreamlin.base.ui.VMActivity
import com.dreamlin.data_core.share.CoreMMKV
import com.dreamlin.extension.launchActivity
import com.dreamlin.extension.toast
import com.dreamlin.utils.Toast
import com.galtavex.xmct.R
import com.galtavex.xmct.application.App
import com.galtavex.xmct.business.market.MarketActivity
import com.galtavex.xmct.business.market.MarketAgreement
import com.galtavex.xmct.databinding.ActivitySplashBinding
import com.galtavex.xmct.entity.AccessKey
import com.galtavex.xmct.entity.CommonConfig
import com.galtavex.xmct.global.GlobalInstance
import com.galtavex.xmct.wxapi.WXPlatform

import app.permission.PermissionManager
import app.permission.PrivacyAgreement

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock

import util.Analytics
import util.NotificationStatus

import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import network.ReportModule
import ad.AdLoader
import listener.AdCallback
import coroutine.delayRun
import preload.AdPreloader
import track.TrackLogger
import launcher.Launcher

import org.cocos2dx.javascript.AppActivity

class SplashActivity : VMActivity<ActivitySplashBinding, SplashViewModel>() {

    /**
     * Epoch millis of the previous back press; the starting 0 makes the first press only show the
     * exit toast.
     */
    private var lastBackPressTime = 0L

    /**
     * Set once by initAd while holding the activity's monitor; any later initAd call goes straight
     * to enterHome instead of loading another ad.
     */
    private var adInited = false

    /**
     * Shown from handleTokenExpired: retry restarts the view model flow, exit finishes every task
     * and ends the process.
     */
    private val errorDialog: AlertDialog by lazy {
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.please_try_again_later)
            .setPositiveButton("重试") { _, _ ->
                viewModel.retry()
                errorDialog.dismiss()
            }
            .setNegativeButton("退出") { _, _ ->
                errorDialog.dismiss()
                killSelf()
            }
            .create()
    }

    private var pendingDialog: AlertDialog? = null
    /**
     * Null or a code ensureRetryAction does not list makes the retry button only dismiss the
     * dialog.
     */
    private var pendingAction: Int? = null
    /**
     * Lazy, so the player is created the first time onResume starts it.
     */
    private val bgmPlayer by lazy {
        MediaPlayer.create(this, R.raw.sound_vc)
    }

    /**
     * Removing earlier observers before observing again keeps each LiveData bound to a single
     * callback even if this runs again for the same owner.
     */
    private fun observeViewModel() {
        viewModel.accessKeyLiveData().removeObservers(this)
        viewModel.configLiveData().removeObservers(this)
        viewModel.lockLiveData().removeObservers(this)
        viewModel.errorLiveData().removeObservers(this)

        viewModel.accessKeyLiveData().observe(this, ::onAccessKeyReady)
        viewModel.configLiveData().observe(this, ::onConfigLoaded)
        viewModel.lockLiveData().observe(this, ::onLockStateChanged)
        viewModel.errorLiveData().observe(this, ::showErrorDialog)
    }

    /**
     * The key value is ignored; its arrival only triggers viewModel.retry().
     */
    private fun onAccessKeyReady(accessKey: AccessKey?) {
        viewModel.retry()
    }

    /**
     * Every config is saved and starts the report timer before routing. When marketReview is false
     * the user goes home directly; otherwise market builds reuse a cached lock flag or query the
     * lock through the view model, and other builds go to permissions and the ad.
     */
    private fun onConfigLoaded(config: CommonConfig) {
        config.save()
        startReportTimer()
        if (!config.marketReview) {
            // market review is disabled
            enterHome()
            return
        }
        if (GlobalInstance.isMarketVersion()) {
            // A stored true lock skips the query and feeds onLockStateChanged through the same
            // observer as a queried result would.
            App.isLockUser = CoreMMKV.mmkv.decodeBool("isLockUser", false)
            if (App.isLockUser) {
                viewModel.lockLiveData().value = true
            } else {
                viewModel.queryLock()
            }
        } else {
            ensurePermissions()
        }
    }

    private fun ensurePermissions() {
        // Once the permission request completes, this records whether notifications are on, logs
        // how the app was opened from the launch intent, then starts the splash ad.
        PermissionManager.requestPermissions(this) {
            TrackLogger.logKeyValue("通知开启状态", if (NotificationStatus.isEnabled) "开" else "关")
            handleNotificationIntent(intent)
            initAd()
        }
    }

    /**
     * Persists the result so later launches of market builds can skip the query, and brings back
     * the logo and slogan that onInit hid, but only for unlocked users.
     */
    private fun onLockStateChanged(isLock: Boolean) {
        CoreMMKV.mmkv.encode("isLockUser", isLock)
        App.isLockUser = isLock
        with(GlobalInstance) {
            if (isHideSplash() && !isLock) {
                binding.logoView.visibility = View.VISIBLE
                binding.sloganView.visibility = View.VISIBLE
            }

            // A locked user with either block set falls through to ensurePermissions.
            if (isLock && !(isMarketBlocked() || isRegionBlocked())) {
                TrackLogger.logPair("lockQuery", "命中锁区")
                if ("vivo" == "huawei") {
                    enterHome(false, true)
                } else {
                    // Inside this branch isMarketBlocked() is false, so notifyAd is false and
                    // login is skipped; isLock true then sends launchHome to MarketActivity.
                    enterHome(
                        // 锁区状态下 进入对应的锁区包
                        isMarketBlocked(),
                        true
                    )
                }
            } else {
                // start main
                ensurePermissions()
            }
        }
    }

    /**
     * Maps a retry code from errorLiveData to the view model step to rerun, each with argument 0;
     * 3, any other code and null do nothing.
     */
    private fun ensureRetryAction(action: Int?) {
        viewModel.run {
            when (action) {
                0 -> retry(0)
                1 -> loadAccessKey(0)
                2 -> queryLock(0)
                4 -> reloadData(0)
            }
        }
    }

    private fun showErrorDialog(action: Int?) {
        // The dialog is built once and reused; its retry button uses the action of the latest error.
        pendingAction = action
        if (pendingDialog == null) {
            pendingDialog = AlertDialog.Builder(this@SplashActivity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.server_error)
                .setPositiveButton("重试") { _, _ ->
                    ensureRetryAction(pendingAction)
                    pendingDialog?.dismiss()
                }
                .setNegativeButton("退出") { _, _ ->
                    pendingDialog?.dismiss()
                    killSelf()
                }
                .create()
        }
        pendingDialog?.show()
    }

    /**
     * A new intent delivered to this activity reruns the agreement check, which can start the
     * launch sequence again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        checkAgreements()
    }

    /**
     * An attached BaseFragment gets the press first, and the activity handles it only when the
     * fragment declines. Otherwise exit needs two presses under 800 ms apart: presses at 1000 and
     * 1500 exit, presses at 1000 and 2000 only toast twice.
     */
    override fun onBackPressed() {
        val fragment = currentFragment
        if (fragment is BaseFragment<*> && fragment.isAdded && !fragment.isDetached) {
            if (!fragment.handleBackPressed()) {
                super.onBackPressed()
            }
            return
        }
        val curTime = System.currentTimeMillis()
        if (curTime - lastBackPressTime < 800 ) {
            super.onBackPressed()
        } else {
            toast(R.string.press_exit)
        }
        // Updated on every press, so a slow second press starts a fresh 800 ms window.
        lastBackPressTime = curTime
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observers are attached first because checkAgreements may start loading at once when the
        // agreement was already accepted.
        observeViewModel()
        checkAgreements()
    }

    override fun onResume() {
        // Background music plays while the splash is in the foreground, pauses in onStop and is
        // released in onDestroy.
        super.onResume()
        bgmPlayer.start()
    }

    override fun onStop() {
        super.onStop()
        bgmPlayer.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        bgmPlayer.release()
    }

    /**
     * Hides the bottom layout when the market agreement will be shown, and hides logo and slogan
     * when the splash is set to be hidden; onLockStateChanged restores the latter for unlocked
     * users.
     */
    override fun onInit() {
        App.store.setStatus(1)
        Analytics.logInfo("正常启动")

        with(GlobalInstance) {
            if (isNeedMarketAgreement()) {
                binding.bottomLayout.visibility = View.INVISIBLE
            }

            if (isHideSplash()) {
                binding.logoView.visibility = View.INVISIBLE
                binding.sloganView.visibility = View.INVISIBLE
            }
        }
    }

    override fun initView() {

    }

    override fun viewModelClass(): Class<SplashViewModel> = SplashViewModel::class.java

    override fun getLayoutId(): Int = R.layout.activity_splash

    private fun prepareLaunch(autoInit: Boolean = true) {
        // Shows the spinner, registers with WXPlatform and, unless autoInit is false, initialises
        // the permission SDK that startReportTimer checks. Skip-launch builds fetch launch state
        // and go home at once; otherwise a null or empty launchToken starts with retry and a
        // present one loads the access key first.
        showLoading()
        WXPlatform.registerApp(this)
        if (autoInit) {
            PermissionManager.initSdk(this)
        }
        with(GlobalInstance) {
            if (isSkipLaunch()) {
                viewModel.fetchLaunchState()
                enterHome()
            } else {
                if (launchToken.isNullOrEmpty()) {
                    viewModel.retry()
                } else {
                    viewModel.loadAccessKey()
                }
            }
        }
    }

    private fun checkAgreements() {
        // An accepted agreement goes straight to prepareLaunch. Otherwise a market-style or popup
        // agreement fragment is shown depending on the build flag; result 0 saves acceptance and
        // launches, any other result ends the app.
        if (PrivacyAgreement.isAgreed()) {
            prepareLaunch()
        } else {
            with(GlobalInstance) {
                if (isNeedMarketAgreement()) {
                    // show market version of the agreement
                    val agreementTag = MarketAgreement::class.java.name
                    navigateFragment(agreementTag, {
                        MarketAgreement {
                            when (it) {
                                0 -> {
                                    PrivacyAgreement.saveAgreement()
                                    prepareLaunch()
                                }

                                else -> killSelf()
                            }
                        }
                    })

                } else {
                    // show popup version of the agreement
                    val tag = PopupAgreement::class.java.name
                    navigateFragment(tag, {
                        PopupAgreement {
                            when (it) {
                                0 -> {
                                    PrivacyAgreement.saveAgreement()
                                    prepareLaunch()
                                }

                                else -> {
                                    killSelf()
                                }
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * real enter main
     */
    private fun enterHome(notifyAd: Boolean = true, isLock: Boolean = false) {
        // notifyAd false bypasses login even when it is required; otherwise a login fragment is
        // shown and launchHome runs from its callback.
        if (notifyAd && GlobalInstance.isNeedLogin()) {
            Analytics.log("SplashActivity.enterHome.login")
            val tag = LoginFragment::class.java.name
            navigateFragment(tag, {
                LoginFragment {
                    launchHome(isLock)
                }
            }, withAnim = true)
        } else {
            Analytics.log("SplashActivity.enterHome.realEnter")
            launchHome(isLock)
        }

    }

    private fun launchHome(isLock: Boolean) {
        // Locked users get MarketActivity after Launcher prepares it, unless the market block flag
        // is set; everyone else opens AppActivity. The splash hides its spinner and finishes 2000
        // ms after the next activity is started.
        if (isLock && !GlobalInstance.isMarketBlocked()) {
            //start lock activity
            Launcher.prepareMarket(this@SplashActivity)
            launchActivity(MarketActivity::class.java)
        } else {
            launchActivity(AppActivity::class.java)
        }

        // delay
        delayRun(lifecycleScope, 2000L) {
            hideLoading()
            finish()
        }
    }

    override fun handleTokenExpired() {
        super.handleTokenExpired()
        // After the base handling, offers the shared retry or exit dialog.
        errorDialog.show()
    }

    private fun showLoading() {
        binding.loading.progress.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        binding.loading.progress.visibility = View.GONE
    }

    // finish all tasks of the app and kill its process
    private fun killSelf() {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Every app task is finished and removed before the process ends itself with killProcess
        // on its own pid.
        for (task in activityManager.appTasks) {
            task.finishAndRemoveTask()
        }
        activityManager.killBackgroundProcesses(packageName)
        Process.killProcess(Process.myPid())
    }

    private fun handleNotificationIntent(intent: Intent?) {
        intent?.let {
            // 101 is the fallback when the extra is absent, so only intents carrying the
            // notification extra are logged: 5 as a remote push, any other value as a local push.
            val extra = it.getIntExtra("notification", 101)
            if (extra != 101) {
                when (extra) {
                    5 -> {
                        TrackLogger.logTriple("唤起", "远程推送", "")
                    }

                    else -> TrackLogger.logTriple("唤起", "本地推送", "启动")
                }
            }
        }
    }

    /**
     * Closing the ad cancels the timeout job so the timeout cannot open home a second time, then
     * hides the ad container before entering home.
     */
    inner class AdSplashCallback(
        private val job: Job,
        private val activity: SplashActivity
    ) : AdCallback() {
        override fun onAdShow() {}

        override fun onAdClose() {
            job.cancel()
            binding.adContainer.visibility = View.INVISIBLE
            activity.enterHome()
        }
    }

    // launch ad loader
    private fun initAd() {
        // The check and set run under the activity's monitor, so two concurrent calls cannot both
        // load an ad; the later call goes home instead.
        synchronized(this) {
            Analytics.log("SplashActivity.initAd.isInited=$adInited")
            if (adInited) {
                enterHome()
                return
            }
            adInited = true
        }
        with(GlobalInstance) {
            // 1.初始化广告SDK，屏蔽广告时不初始化
            if (!isAdDisabled()) {
                val adConf = commonConfig?.adConf()
                val id = adConf?.splash
                // Without a splash slot in the config, a toast is shown and the method returns
                // with no navigation and no timeout job, so the splash stays on screen.
                if (id == null) {
                    Toast.show("尚未配置开屏广告位，请检查配置~")
                    return
                }
                AdPreloader.preload(true, "SplashActivity")
            }
            // With ads disabled, the splash ad is skipped and home opens at once.
            if (isAdDisabled()) {
                enterHome()
            } else {
                // enter home if the ad has not finished in time
                val job = lifecycleScope.launch {
                    delay(6600)
                    enterHome()
                }
                // real load ad
                commonConfig?.adConf()?.run {
                    splash?.let {
                        AdLoader.create(
                            this@SplashActivity,
                            "Splash",
                            0,
                            binding.adContainer,
                            it,
                            AdSplashCallback(job, this@SplashActivity)
                        ).run {
                            onFailed {
                                job.cancel()
                                enterHome()
                            }
                            onLoaded {
                                hideLoading()
                                job.cancel()
                                TrackLogger.logOne("冷启动开屏广告")
                            }
                            load()
                        }
                    }
                }

                // Reached only on the ad path, after the ad load has been started.
                viewModel.prepareData()
            }
        }
    }


    companion object {

        /**
         * Shared by all instances; non-null while reports are scheduled, and cleared by
         * cancelReportTimer so a later start can build a new timer.
         */
        var reportTimer: Timer? = null

        /**
         * Starts only when the permission SDK is initialised and a config exists; a null
         * onlineReport counts as enabled. The timer runs on a daemon thread, first fires after 100
         * ms and then every 60 s, and an existing timer is kept so repeated config loads do not
         * stack schedules.
         */
        fun startReportTimer() {
            with(GlobalInstance) {
                if (PermissionManager.isSdkInitialized() && commonConfig != null) {
                    if (commonConfig?.onlineReport != false) {
                        val lock = ReentrantLock()
                        lock.lock()
                        if (reportTimer == null) {
                            reportTimer = Timer("onlineReport", true).apply {
                                schedule(GlobalReportTask(), 100, 60_000)
                            }
                        }
                        lock.unlock()
                    }
                }
            }
        }

        fun cancelReportTimer() {
            reportTimer?.cancel()
            reportTimer = null
        }

        /**
         * Each run posts one online report synchronously on the timer thread; runCatching swallows
         * any exception, since an uncaught one would end the Timer thread and stop all later
         * reports.
         */
        class GlobalReportTask : TimerTask() {
            override fun run() {
                Analytics.logInfo("startGlobalReport() called : ${Thread.currentThread().id}")
                runCatching {
                    ReportModule
                        .instance
                        .api()
                        .onlineReport()
                        .execute()
                }
            }
        }
    }
}
