/*
 * Supplies a fresh PopupStep each time showPage invokes it.
 */
package com.galtavex.xmct.business.invite

object StepPopupFactory : () -> PopupStep {
    override fun invoke() = PopupStep()
}
