/*
 * Gives whichever thread reads the property, looked up on each read.
 */
package com.dreamlin.utils

object ThreadUtils {
    val thread: Thread
        get() = Thread.currentThread()
}
