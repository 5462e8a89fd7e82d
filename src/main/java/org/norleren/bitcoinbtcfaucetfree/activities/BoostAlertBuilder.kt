/*
 * Gives the boost alert an OK button that starts the boost through the activity's presenter, and a
 * cancel button with no action of its own.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.norleren.bitcoinbtcfaucetfree.R

internal class BoostAlertBuilder(val activity: ClaimSatoshiActivity) : Function1<AlertBuilder<DialogInterface>, Unit> {
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
      alert.positiveButton("OK", BoostOkListener(this))
      alert.negativeButton(activity.resources.getString(R.string.cancel), BoostCancelListener)

    }
  }
