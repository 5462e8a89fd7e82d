/*
 * Checks once a second whether the interstitial ad has loaded, and claims satoshis once it has or
 * when the 30 seconds run out.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.os.CountDownTimer

internal class RecaptchaCountdownTimer(private val listener: RecaptchaAndGoClickListener, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
  override fun onTick(millisUntilFinished: Long) {
    if (listener.activity.mInterstitialAd.isLoaded) {
      // Sets the flag before the claim; this happens on each tick for which the ad is loaded.
      listener.activity.cdt2Actived = true
      listener.activity.solveGetSatoshis()
    }
  }

  override fun onFinish() {
    listener.activity.solveGetSatoshis()
  }
}
