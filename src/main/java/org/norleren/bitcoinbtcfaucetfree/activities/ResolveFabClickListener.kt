package org.norleren.bitcoinbtcfaucetfree.activities

import android.view.View
import org.jetbrains.anko.alert
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP

internal class ResolveFabClickListener(internal val activity: ClaimSatoshiActivity) : View.OnClickListener {
  override fun onClick(v: View?) {
    // The checks run in order: boost if there are enough Norleren, otherwise offer more, otherwise
    // explain.
    if (activity.has_enough_norleren()){
      activity.boost()
    }
    else if (activity.can_get_more_norleren()){
      activity.get_more_norleren()
    }
    else{
      // The message gives n_norleren_10_minuts as the Norleren needed, and the title shows the current
      // balance.
      activity.alert(activity.resources.getString(R.string.need_to_have_boost_pt_1) + " " + UserSP.n_norleren_10_minuts + " " + activity.resources.getString(R.string.need_to_have_boost_pt_2),
              "" + activity.resources.getString(R.string.you_have) + " " + UserSP.total_norleren +" Norleren",
              ResolveFabBuilder(this)).show()
    }
  }
}
