package com.dreamlin.utils

object ThreadUtils {
    /** The thread the caller runs on. */
    val thread: Thread
        get() = Thread.currentThread()
}
