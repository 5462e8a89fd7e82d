package org.norleren.bitcoinbtcfaucetfree.activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.norleren.bitcoinbtcfaucetfree.R

/**
 * OK starts the boost request. Cancel closes the dialog and does nothing else.
 */
internal class BoostAlertBuilder(val activity: ClaimSatoshiActivity) : Function1<AlertBuilder<DialogInterface>, Unit> {
    override fun invoke(p1: AlertBuilder<DialogInterface>) {
      p1.positiveButton("OK", BoostOkListener(this))
      p1.negativeButton(activity.resources.getString(R.string.cancel), BoostCancelListener)

    }
  }
