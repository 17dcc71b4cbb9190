package money

import java.math.BigDecimal
import java.math.RoundingMode

/** The server's money unit: a ten-thousandth of a yuan. */
private val UNIT = BigDecimal(10000)

/** Income in yuan with two decimals, rounded down. */
fun Long.formatIncome(): String = BigDecimal(this).divide(UNIT, 2, RoundingMode.DOWN).toPlainString()

/** A limit in yuan, without trailing zeros. */
fun Int.formatLimit(): String = BigDecimal(this).divide(UNIT).stripTrailingZeros().toPlainString()
