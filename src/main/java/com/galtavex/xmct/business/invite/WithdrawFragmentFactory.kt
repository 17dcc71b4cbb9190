/*
 * Supplies a fresh WithdrawFragment each time openPage invokes it.
 */
package com.galtavex.xmct.business.invite

import com.galtavex.xmct.business.withdraw.WithdrawFragment

object WithdrawFragmentFactory : () -> WithdrawFragment {
    override fun invoke() = WithdrawFragment()
}
