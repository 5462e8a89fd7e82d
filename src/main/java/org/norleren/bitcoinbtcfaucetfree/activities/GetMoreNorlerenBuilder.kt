/*
 * Sets up the get-more-Norleren alert with a positive button, labelled from resources, whose
 * listener plays the activity's rewarded video if it has loaded.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.norleren.bitcoinbtcfaucetfree.R

/**
 * Offers a rewarded video for more Norleren. Cancel only closes the dialog.
 */
internal class GetMoreNorlerenBuilder(internal val activity: ClaimSatoshiActivity) : Function1<AlertBuilder<DialogInterface>, Unit> {
  override fun invoke(alert: AlertBuilder<DialogInterface>) {
    // The listener keeps a reference to this builder so it can reach the activity's rewarded video
    // ad.
    alert.positiveButton(activity.resources.getString(R.string.watch_video_get_more), GetMoreNorlerenOkListener(this))
    alert.negativeButton(activity.resources.getString(R.string.cancel), GetMoreNorlerenCancelListener)
  }
}
