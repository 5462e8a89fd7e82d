/*
 * OK handler with an empty body, so the click has no effect beyond closing the dialog.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.content.DialogInterface

internal object RewardedVideoClosedOkListener : Function1<DialogInterface, Unit> {
  override fun invoke(dialog: DialogInterface) {
  }
}
