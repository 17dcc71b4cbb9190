package com.galtavex.xmct.business.invite

/**
 * Builds the same fragment type, used by the invite buttons.
 */
object FriendsFragmentAltFactory : () -> FriendsFragment {
    override fun invoke() = FriendsFragment()
}
