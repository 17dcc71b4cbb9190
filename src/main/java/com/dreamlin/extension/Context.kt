/*
 * Context helpers that start an activity, optionally with a Bundle as extras, and show a short
 * toast from a string resource.
 */
package com.dreamlin.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

fun Context.openActivity(cls: Class<out Activity>, bundle: Bundle? = null) {
    startActivity(Intent(this, cls).apply { bundle?.let { putExtras(it) } })
}

fun Context.launchActivity(cls: Class<out Activity>) = openActivity(cls)

fun Context.toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
