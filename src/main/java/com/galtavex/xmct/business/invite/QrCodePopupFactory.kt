/*
 * Supplies a fresh PopupQrCode each time showPage invokes it.
 */
package com.galtavex.xmct.business.invite

object QrCodePopupFactory : () -> PopupQrCode {
    override fun invoke() = PopupQrCode()
}
