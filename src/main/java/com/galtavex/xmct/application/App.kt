package com.galtavex.xmct.application

import activity.ActivityStack
import android.app.Application
import android.content.Context
import com.dreamlin.data_core.share.CoreMMKV
import com.tencent.mmkv.MMKV

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first, because getContext serves everything that follows.
        context = this
        // Must come before any use of CoreMMKV.
        MMKV.initialize(this)
        // Activities created before this registration are not tracked.
        registerActivityLifecycleCallbacks(ActivityStack.getInstance())
    }

    /** The app's launch status, kept for the next start. */
    class Store {
        fun setStatus(status: Int) {
            CoreMMKV.mmkv.encode("appStatus", status)
        }
    }

    companion object {
        /**
         * Reading it before onCreate throws.
         */
        private lateinit var context: Context

        /**
         * Held in memory only, so it is false again on each launch.
         */
        var isLockUser = false

        val store = Store()

        fun getContext() = context

        /** A locked user is a restricted one. */
        fun isRestricted() = isLockUser
    }
}
