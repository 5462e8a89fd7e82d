/*
 * Sets up an Anko alert with one OK button whose listener refreshes the activity's toolbar totals.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import org.jetbrains.anko.AlertBuilder
import android.content.DialogInterface

internal class AlertGetNorlerenBuilder(internal val activity: ClaimSatoshiActivity) : Function1<AlertBuilder<DialogInterface>, Unit> {
  override fun invoke(alert: AlertBuilder<DialogInterface>) {
    alert.positiveButton("OK", AlertGetNorlerenOkListener(this))
  }
}
