/*
 * Carries a top-up request: an email address, an amount, and the converted rouble sum.
 */
package ru.bratero.freelance.hetzner.dto.billmgr

import java.math.BigDecimal
import java.math.RoundingMode

import ru.bratero.freelance.hetzner.Config

data class ReplenishmentParams(
        val email: String,
        val amount: BigDecimal
) {

    /**
     * Computed once at construction, outside the constructor, so it is not part of equals or
     * toString; ties round toward zero, so 10.125 becomes 10.12.
     */
    val roubleAmount = (amount * Config.billing.exchangeRate).setScale(2, RoundingMode.HALF_DOWN)

}
