/*
 * One withdrawal record: amount, Long creation time, email, and Int service and status codes.
 */
package org.norleren.bitcoinbtcfaucetfree.models

class WithdrawHistoryItem(
    val amount: Int, val created_at: Long,
    val email: String, val service: Int, val status: Int
)
