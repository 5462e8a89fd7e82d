/*
 * On OK, asks the activity's presenter to authenticate with the activity's auth and then run the
 * boost_time action.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.content.DialogInterface

internal class BoostOkListener(private val builder: BoostAlertBuilder) : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
      builder.activity.presenter.authenticate_and_go(builder.activity.auth, "", "boost_time")
    }

}
