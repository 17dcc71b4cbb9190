package com.galtavex.xmct.entity

/** The user's session on the server, given at sign-in or for a launch token. */
class AccessKey(val token: String = "", val userId: String = "")

/**
 * balance is in the server's unit, so formatIncome turns 123400 into "12.34".
 */
class UserInfo(val inviteCode: String = "", val balance: Long = 0)
