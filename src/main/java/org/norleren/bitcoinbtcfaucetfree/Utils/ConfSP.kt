/*
 * Holds two boolean preferences through Kotpref delegated properties, both defaulting to true.
 */
package org.norleren.bitcoinbtcfaucetfree.Utils

import com.chibatching.kotpref.KotprefModel

object ConfSP : KotprefModel() {
    var show_eth_dialog by booleanPref(true)
    var show_ltc_dialog by booleanPref(true)
}
