package org.norleren.bitcoinbtcfaucetfree.activities

/**
 * The Xapo withdrawal screen, sending to Coinbase instead.
 */
class CoinbaseWithdrawActivity : XapoWithdrawActivity() {

    override val service = COINBASE_SERVICE

    companion object {
        private const val COINBASE_SERVICE = 1
    }
}
