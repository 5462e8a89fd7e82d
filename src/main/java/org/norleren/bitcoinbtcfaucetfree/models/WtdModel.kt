package org.norleren.bitcoinbtcfaucetfree.models

/**
 * The withdraw/ answer; the server wraps it under a "wtd" key.
 */
class WtdModel(val wtd: Wtd)

class Wtd(val total_satoshi: Int)
