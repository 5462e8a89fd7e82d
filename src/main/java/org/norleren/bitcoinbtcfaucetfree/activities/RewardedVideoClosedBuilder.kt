/*
 * Sets up an alert with a single OK button whose handler runs no code of its own.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal object RewardedVideoClosedBuilder  : Function1<AlertBuilder<DialogInterface>, Unit> {
  override fun invoke(alert: AlertBuilder<DialogInterface>) {
    alert.positiveButton("OK", RewardedVideoClosedOkListener)
  }
}
