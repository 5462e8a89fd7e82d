/*
 * Handler for the need-to-wait button, with an empty body.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.content.DialogInterface

internal object  ResolveFabOkListener : Function1<DialogInterface, Unit> {
  override fun invoke(dialog: DialogInterface) {
  }
}
