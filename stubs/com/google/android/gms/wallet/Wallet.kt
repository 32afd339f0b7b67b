// Stand-in for Google Pay's wallet models (a payment service, not served here): TransactionInfo keeps what its
// builder is given.
package com.google.android.gms.wallet

import java.io.Serializable

class TransactionInfo : Serializable {
    var totalPrice: String? = null
    var totalPriceStatus = 0
    var currencyCode: String? = null

    class Builder {
        private val info = TransactionInfo()

        fun setTotalPrice(totalPrice: String) = apply { info.totalPrice = totalPrice }
        fun setTotalPriceStatus(status: Int) = apply { info.totalPriceStatus = status }
        fun setCurrencyCode(currencyCode: String) = apply { info.currencyCode = currencyCode }
        fun build() = info
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

object WalletConstants {
    const val TOTAL_PRICE_STATUS_FINAL = 3
}
