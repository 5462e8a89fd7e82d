package org.norleren.bitcoinbtcfaucetfree

import android.support.v7.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.activities.ClaimSatoshiActivity
import org.norleren.bitcoinbtcfaucetfree.activities.SplashScreenActivity

class SplashTest : AppTest() {
    @Test
    fun signedInUserReachesClaimScreen() {
        user().total_satoshi = 123
        val splash = launch<SplashScreenActivity>()
        var next: android.content.Intent? = null
        until(500) { started(splash)?.also { next = it } != null }
        assertEquals(ClaimSatoshiActivity::class.java.name, next!!.component!!.className)
        assertEquals(123, UserSP.total_satoshi)
        val claim = launch<ClaimSatoshiActivity>(next)
        assertEquals("Satoshis: 123  |  Norleren: 0", claim.findViewById<Toolbar>(R.id.toolbar).title)
    }
}
