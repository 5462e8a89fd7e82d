/*
 * On OK, shows the activity's rewarded video only if it has finished loading; otherwise the tap
 * has no effect.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.content.DialogInterface

internal class GetMoreNorlerenOkListener(private val builder: GetMoreNorlerenBuilder) : Function1<DialogInterface, Unit> {
  override fun invoke(dialog: DialogInterface) {
    if (builder.activity.mRewardedVideoAd!!.isLoaded) builder.activity.mRewardedVideoAd!!.show()
  }
}
