/*
 * Counts down the wait until the next claim and shows the time left as mm:ss on the disabled claim
 * button. When the time runs out, it enables the button again with the get_satoshis text, colour
 * and a larger font, and hides the floating action button. It also clears cdtActived, so a later
 * click on the claim button no longer cancels this timer.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.os.CountDownTimer
import android.support.design.widget.FloatingActionButton
import android.view.View
import android.widget.Button
import kotlin.jvm.internal.Ref
import org.norleren.bitcoinbtcfaucetfree.R

class ResolveCountdownTimer(private val activity: ClaimSatoshiActivity, private val remainTime: Ref.LongRef, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
  override fun onTick(millisUntilFinished: Long) {
    // Counts whole seconds, rounding down, so 125400 ms gives 125, which shows as 02:05.
    val rt = millisUntilFinished / 1000
    val tv = String.format("%02d:%02d", rt / 60, rt % 60)
    activity.findViewById<Button>(R.id.remainTimeTextView).text = tv
    // The button is disabled again on every tick so it stays off for the whole wait.
    activity.findViewById<Button>(R.id.remainTimeTextView).isEnabled = false
  }

  override fun onFinish() {
    activity.findViewById<Button>(R.id.remainTimeTextView).text = activity.resources.getString(R.string.get_satoshis)
    activity.findViewById<Button>(R.id.remainTimeTextView).isEnabled = true
    activity.cdtActived = false
    activity.findViewById<Button>(R.id.remainTimeTextView).setBackgroundColor(activity.resources.getColor(R.color.get_satoshi_button))
    activity.findViewById<Button>(R.id.remainTimeTextView).textSize = 36F
    activity.findViewById<FloatingActionButton>(R.id.floatingActionButton).visibility = View.GONE
  }
}
