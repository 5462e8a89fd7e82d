/*
 * Cancel handler for the boost alert, with an empty body.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.content.DialogInterface

internal object BoostCancelListener : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {

    }
}
