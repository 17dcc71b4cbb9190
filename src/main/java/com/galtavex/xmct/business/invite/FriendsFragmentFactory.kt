package com.galtavex.xmct.business.invite

/**
 * Builds a new FriendsFragment for the friend-list entry points and the invite buttons.
 */
object FriendsFragmentFactory : () -> FriendsFragment {
    override fun invoke() = FriendsFragment()
}
