package org.norleren.bitcoinbtcfaucetfree.activities

import org.norleren.bitcoinbtcfaucetfree.R

/**
 * The Xapo withdrawal screen, sending to Coinbase instead.
 */
class CoinbaseWithdrawActivity : XapoWithdrawActivity() {

    override val service = COINBASE_SERVICE
    override val insertEmailMessage = R.string.to_wtd_insert_coinbase

    companion object {
        private const val COINBASE_SERVICE = 1
    }
}
