/*
 * When OK is tapped, refreshes the toolbar of the builder's activity from the stored satoshi and
 * Norleren totals.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.content.DialogInterface
import android.support.v7.widget.Toolbar
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP

internal class AlertGetNorlerenOkListener(private val builder: AlertGetNorlerenBuilder ) : Function1<DialogInterface, Unit> {
  override fun invoke(dialog: DialogInterface) {
      builder.activity.findViewById<Toolbar>(R.id.toolbar).title = builder.activity.resources.getString(R.string.satoshis) + ": " + UserSP.total_satoshi + "  |  Norleren: " + UserSP.total_norleren
      // Converts satoshis to BTC at 0.00000001 each and shows eight decimals, so 12345 satoshis
      // appear as BTC: 0.00012345.
      builder.activity.findViewById<Toolbar>(R.id.toolbar).subtitle = String.format("BTC: %.8f",UserSP.total_satoshi * 0.00000001)
  }

}
