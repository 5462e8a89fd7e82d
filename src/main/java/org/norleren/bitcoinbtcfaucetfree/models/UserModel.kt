/*
 * Wraps a single User, the response type of most SatoshiApi calls.
 */
package org.norleren.bitcoinbtcfaucetfree.models

class UserModel(val user: User)
