package com.galtavex.xmct.business.invite

/**
 * Builds a new FriendsFragment for the friend-list entry points.
 */
object FriendsFragmentFactory : () -> FriendsFragment {
    override fun invoke() = FriendsFragment()
}
