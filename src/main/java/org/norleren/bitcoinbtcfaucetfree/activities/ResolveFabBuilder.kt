/*
 * Gives the not-enough-Norleren alert one positive button, labelled from resources, whose handler
 * does nothing, so tapping it only closes the alert.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.norleren.bitcoinbtcfaucetfree.R

internal class ResolveFabBuilder(private val listener: ResolveFabClickListener) : Function1<AlertBuilder<DialogInterface>, Unit> {
  override fun invoke(alert: AlertBuilder<DialogInterface>) {
    alert.positiveButton(listener.activity.resources.getString(R.string.need_to_wait), ResolveFabOkListener)
  }
}
