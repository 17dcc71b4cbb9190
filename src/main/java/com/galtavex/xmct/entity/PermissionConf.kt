package com.galtavex.xmct.entity

/** Whether a permission is asked for, and whether the app insists on it. */
class PermissionRule(val apply: Boolean = false, val force: Boolean = false)

/** Permissions to ask for on the [channel]s listed (or "all") from app [version] on. */
class PermissionConf(
    val channel: String = "all",
    val version: String = "0",
    val phone: PermissionRule = PermissionRule(),
    val location: PermissionRule = PermissionRule(),
    val storage: PermissionRule = PermissionRule()
)
