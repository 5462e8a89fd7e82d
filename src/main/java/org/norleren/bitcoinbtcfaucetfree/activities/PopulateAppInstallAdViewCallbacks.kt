/*
 * Video lifecycle callbacks whose end event only calls the default behaviour.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import com.google.android.gms.ads.VideoController

class PopulateAppInstallAdViewCallbacks : VideoController.VideoLifecycleCallbacks() {
  override fun onVideoEnd() {
    super.onVideoEnd()
  }
}
