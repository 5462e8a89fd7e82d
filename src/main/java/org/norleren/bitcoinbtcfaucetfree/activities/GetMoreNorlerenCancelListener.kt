/*
 * Cancel handler for the get-more-Norleren alert, with an empty body.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.content.DialogInterface

internal object GetMoreNorlerenCancelListener : Function1<DialogInterface, Unit> {
  override fun invoke(dialog: DialogInterface) {
  }
}
