package com.galtavex.xmct.business.market

import com.galtavex.xmct.business.splash.PopupAgreement

/** The market version's agreement page; [onResult] gets 0 when the user agrees. */
class MarketAgreement(onResult: (Int) -> Unit) : PopupAgreement(onResult) {
    /**
     * Only the title differs; the result codes stay 0 for agree and 1 for refuse.
     */
    override val title = "欢迎使用 服务协议"
}
