package org.norleren.bitcoinbtcfaucetfree.models

/**
 * The withdraw_history/ answer: the withdrawals under a "ws" key.
 */
class WtdHistoryModel(val ws: List<WithdrawHistoryItem>)
