/*
 * Keeps the play button for PlayJokenpoActivity locked behind a countdown, and lets the user spend
 * Norleren to cut up to ten minutes off that wait. The countdown is worked out from the stored
 * last-play timestamp and wait minutes in UserSP. A loading overlay hides the screen until a
 * native ad loads or fails, or eight seconds pass, and then showScreen reveals it. A boost runs
 * from the FAB through a confirmation dialog, then a Retrofit call authenticated with the Firebase
 * ID token fetched in onCreate, then an animated discount in boost_time, and ends in
 * update_user_and_go, which stores the returned user and restarts the real countdown. Both
 * countdowns share the one cdt timer, and cdtActived records that one was started so it can be
 * cancelled before another replaces it.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.graphics.Point
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.design.internal.BottomNavigationItemView
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAppInstallAd
import com.google.android.gms.ads.formats.NativeAppInstallAdView
import com.google.android.gms.ads.formats.NativeContentAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.livinglifetechway.k4kotlin_retrofit.RetrofitCallback
import com.livinglifetechway.k4kotlin_retrofit.enqueue

import java.util.Calendar

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.norleren.bitcoinbtcfaucetfree.BSFFApp
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.Utils.updateUserSP
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.models.SatoshiApi
import org.norleren.bitcoinbtcfaucetfree.models.ServiceGenerator
import org.norleren.bitcoinbtcfaucetfree.models.UserModel

class PreJokenpoActivity : AppCompatActivity() {

  lateinit var auth: FirebaseAuth
  /**
   * Set by the getIdToken callback in onCreate and handed to the authenticated API service when a
   * boost is confirmed.
   */
  lateinit var idToken: String
  val  app =  BSFFApp.getInstance()

  /**
   * Holds whichever timer was started last, either the boost animation or the real countdown;
   * every cancel is guarded by cdtActived, so an unassigned cdt is never read.
   */
  lateinit var cdt : CountDownTimer
  private var cdtActived = false


  /**
   * Rechecks the balance at click time, because it can change after onCreate decided to attach
   * this listener.
   */
  private val resolveFAB = View.OnClickListener {

    if(has_enough_norleren()){
      boost()
    }
  }

  /**
   * Back goes to ExtrasActivity, the same as the toolbar arrow, and finishes this screen.
   */
  override fun onBackPressed() {

    startActivity<ExtrasActivity>()
    finish()
  }

  /**
   * Read once when the activity is built, so a wait length stored later by updateUserSP is not
   * seen here. It is in minutes: both countdowns multiply it by 60 and 1000.
   */
  val jkpTimeToWait = UserSP.jpk_time_to_wait


  /**
   * Fills the install-ad layout from a content ad, so either ad format ends up in the same
   * R.id.native_ad view.
   */
  private fun populateContentAdView(nativeContentAd: NativeContentAd,
                                    adView: NativeAppInstallAdView){
    adView.headlineView = adView.findViewById(R.id.appinstall_headline)
    adView.callToActionView = adView.findViewById(R.id.appinstall_call_to_action)
    adView.mediaView = adView.findViewById(R.id.appinstall_media)


    (adView.headlineView as TextView).text = nativeContentAd.headline
    (adView.callToActionView as Button).text = nativeContentAd.callToAction

    nativeContentAd.logo

    adView.setNativeAd(nativeContentAd)

  }


  /**
   * Binds the same headline, call-to-action and media views as for a content ad, then attaches the
   * install ad to the view.
   */
  private fun populateAppInstallAdView(nativeAppInstallAd: NativeAppInstallAd,
                                       adView: NativeAppInstallAdView) {
    val videoController = nativeAppInstallAd.videoController
    videoController.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
      override fun onVideoEnd() {
        super.onVideoEnd()
      }
    }

    adView.headlineView = adView.findViewById(R.id.appinstall_headline)
    adView.callToActionView = adView.findViewById(R.id.appinstall_call_to_action)
    adView.mediaView = adView.findViewById(R.id.appinstall_media)

    (adView.headlineView as TextView).text = nativeAppInstallAd.headline
    (adView.callToActionView as Button).text = nativeAppInstallAd.callToAction

    videoController.hasVideoContent()

    adView.nativeAd = nativeAppInstallAd
  }




  /**
   * Can run several times: after an ad loads or fails, after the eight-second fallback in
   * onCreate, and when a boost request completes.
   */
  internal fun showScreen(){

    val loading = findViewById<ConstraintLayout>(R.id.loading)
    loading.visibility = View.GONE

    val remainTimeTextView = findViewById<Button>(R.id.remainTimeTextView)
    remainTimeTextView.visibility = View.VISIBLE

    val adview  = findViewById<NativeAppInstallAdView>(R.id.native_ad)
    adview.visibility = View.VISIBLE

    // hideScreen hid the boost FAB; it returns while a countdown runs and another boost is paid for.
    val fab = findViewById<FloatingActionButton>(R.id.floatingActionButton)
    fab.visibility = if (cdtActived && has_enough_norleren()) View.VISIBLE else View.GONE
  }


  /**
   * Brings the loading overlay back during a boost request, so the timer button, the ad and the
   * FAB are gone until the reply arrives.
   */
  private fun hideScreen(){

    val loading = findViewById<ConstraintLayout>(R.id.loading)
    loading.visibility = View.VISIBLE

    val remainTimeTextView = findViewById<Button>(R.id.remainTimeTextView)
    remainTimeTextView.visibility = View.GONE

    val adview  = findViewById<NativeAppInstallAdView>(R.id.native_ad)
    adview.visibility  = View.GONE

    val fab = findViewById<FloatingActionButton>(R.id.floatingActionButton)
    fab.visibility = View.GONE
  }



  /**
   * A balance equal to the cost is enough, for example 50 of 50.
   */
  private fun has_enough_norleren(): Boolean{


    return UserSP.total_norleren >= UserSP.n_norleren_10_minuts
  }

  /**
   * Shows the cost and the balance in a dialog; only OK sends the request, and Cancel just closes
   * the dialog.
   */
  private fun boost(){

    val msg = resources.getString(R.string.it_will_cost_you) + " "+
        UserSP.n_norleren_10_minuts+" Norleren"

    val title = resources.getString(R.string.you_have) +
        " "+UserSP.total_norleren+ "  Norleren"

    val confirmation = alert(msg, title){
      positiveButton("OK"){

        // idToken is assigned asynchronously in onCreate. Until it has arrived, or when its request
        // failed, the auth error is shown instead, since reading an unassigned lateinit throws.
        if (!this@PreJokenpoActivity::idToken.isInitialized) {
          app.showAuthError(this@PreJokenpoActivity)
        } else {
          val apiService: SatoshiApi = ServiceGenerator.createServiceWithAuthAndCapcha(SatoshiApi::class.java, idToken)
          solve_boost_time(apiService)
        }

      }
      negativeButton(resources.getString(R.string.cancel)) {

      }
    }

    if(has_enough_norleren()){
      confirmation.show()

    }

  }


  /**
   * Plays the boost as a five-second animation that lowers the displayed time by at most ten
   * minutes, then stores the server's user. The starting point comes from the old stored
   * timestamp, because UserSP is updated only in onFinish.
   */
  fun boost_time(userModel: UserModel){

    // Stops the running countdown so the two timers do not both write the button text.
    if(cdtActived){
      cdt.cancel()
    }
    val c: Calendar = Calendar.getInstance()

    // Example: a 30-minute wait with the last play 5 minutes ago gives 1,800,000 - 300,000 =
    // 1,500,000 ms left.
    val timeToWait = (jkpTimeToWait*60*1000).toLong()
    val lastTimestamp = UserSP.jkp_last_timestamp*1000
    var remainTime = timeToWait - (c.timeInMillis - lastTimestamp)


    if(remainTime > 0){

      // A stored timestamp ahead of the device clock would leave more than a full wait, so the
      // remainder is capped at one full wait.
      if(remainTime > timeToWait)
          remainTime = timeToWait

      findViewById<Button>(R.id.remainTimeTextView).setBackgroundColor(resources.getColor(R.color.get_satoshi_button_disable))
      cdtActived = true


      var remainSeconds = remainTime/1000

      val maxDiscountSeconds : Long  = 10 * 60

      val discountSeconds : Long
      // The discount is the lesser of the remainder and 600 s: 1500 s left gives 600, while 240 s
      // left gives 240, so the display reaches 00:00.
      if(remainSeconds-maxDiscountSeconds < 0){
        discountSeconds = remainSeconds
      }else{
        discountSeconds = maxDiscountSeconds
      }

      // the discount is animated in nSteps ticks over totalTimeSteps milliseconds
      val nSteps = 25
      val  totalTimeSteps = 5000
      // Integer division: 600/25 = 24 s per tick, ending at 1500 - 600 = 900 s, shown as 15:00. A
      // discount of 590 gives 23 per tick, so 15 s of it is never shown.
      var timeStep = discountSeconds/nSteps

      //progress bar
      val progressBar = findViewById<ProgressBar>(R.id.progressBoost)
      progressBar.visibility = View.VISIBLE
      progressBar.progress  = 0


      // Ticks every 5000/25 = 200 ms; each tick takes timeStep seconds off the display and adds 4
      // to the bar.
      cdt =  object : CountDownTimer(totalTimeSteps.toLong(),totalTimeSteps.toLong()/nSteps) {

        override fun onTick(millisUntilFinished: Long) {

            remainSeconds -= timeStep
           progressBar.progress  =  progressBar.progress +(100/25)

            val minuts = remainSeconds / 60
            var seconds = remainSeconds % 60
            val timeText = String.format("%02d:%02d", minuts, seconds)
            val remainTimeTextView = findViewById<Button>(R.id.remainTimeTextView)
            remainTimeTextView.text = timeText
            remainTimeTextView.isEnabled = false

        }


        override fun onFinish() {

          // Forcing 100 here fills the bar however many ticks actually ran.
          progressBar.progress = 100
          progressBar.visibility = View.GONE
          update_user_and_go(userModel)
        }
      }
      cdt.start()

    }else{
      // The server has still charged the boost, so its UserModel is stored as in onFinish;
      // resolveCountdown then finds no wait left and sets the countdown to zero.
      update_user_and_go(userModel)
    }

  }

  /**
   * Stores the user first, because both the toolbar and the countdown read their values from
   * UserSP.
   */
  internal fun update_user_and_go(userModel: UserModel){

    updateUserSP(userModel)
    update_toolbar()
    resolveCountdown()
    // The boost FAB follows the new balance and countdown.
    showScreen()

  }

  fun update_toolbar(){

    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    toolbar.title = resources.getString(R.string.satoshis)+": "+ UserSP.total_satoshi +
        "  |  Norleren: "+UserSP.total_norleren

    // Satoshi becomes BTC by a factor of 1e-8, shown with eight decimals, e.g. 12345 becomes BTC:
    // 0.00012345.
    toolbar.subtitle = "BTC: %.8f".format(UserSP.total_satoshi*1e-8)
  }

  /**
   * Ends the wait: it clears the flag so the next cancel is skipped, enables the play button, and
   * removes the boost FAB because there is nothing left to shorten.
   */
  internal  fun set_countdown_to_zero(){

    val remainTimeTextView = findViewById<Button>(R.id.remainTimeTextView)
    remainTimeTextView.text = resources.getString(R.string.play_jokenpo)
    remainTimeTextView.isEnabled = true
    remainTimeTextView.setBackgroundColor(resources.getColor(R.color.get_satoshi_button))

    remainTimeTextView.textSize = 36F

    cdtActived = false

    val fab = findViewById<FloatingActionButton>(R.id.floatingActionButton)
    fab.isEnabled = false
    fab.visibility = View.GONE

  }

  /**
   * Sends the boost with the user's code. Every non-2xx status, failure and cancellation shows the
   * same generic error, and onCompleted restores the screen in any case.
   */
  internal  fun solve_boost_time(apiService: SatoshiApi){

    hideScreen()

    val code = UserSP.code
    apiService.boostTimeJkp(code).enqueue(this, RetrofitCallback<UserModel> {
      onCompleted { call, response, e ->
        showScreen()
      }
      on2xxSuccess { call, response ->
        val userModel = response!!.body()
        boost_time(userModel)
      }

      on3xxRedirection { call, response ->
        app.showUnknowError( this@PreJokenpoActivity)
      }

      on4xxClientError { call, response ->
        app.showUnknowError( this@PreJokenpoActivity)
      }

      on5xxServerError { call, response ->
        app.showUnknowError( this@PreJokenpoActivity)
      }

      onFailureCallback { call, e ->
        app.showUnknowError( this@PreJokenpoActivity)
      }

      onCancelled { call, e ->
        app.showUnknowError( this@PreJokenpoActivity)
      }
    })
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_pre_jokenpo)

    //adjust Ad for small screens
    val display = windowManager.defaultDisplay
    val size = Point()
    display.getSize(size)
    val height = size.y
    // The height is in pixels; below 500 the ad media view is shrunk to 150 px.
    if(height<500){
      findViewById<MediaView>(R.id.appinstall_media).layoutParams.height = 150
    }


    FirebaseAnalytics.getInstance(this)

    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha)
    toolbar.setNavigationOnClickListener {

      startActivity<ExtrasActivity>()
      finish()
    }

    auth = FirebaseAuth.getInstance()

    // Passing true forces a fresh token. The listener runs later, so idToken may still be unset
    // when a boost is confirmed.
    auth.currentUser!!.getIdToken(true).addOnCompleteListener { task ->



      if (task.isSuccessful) {
        idToken = task.result.token!!

        if(idToken == null){

          app.showAuthError( this@PreJokenpoActivity)
        }
      } else if (task.isCanceled) {
        // A failed task also reaches the failure listener below, which shows the error once.
        app.showAuthError( this@PreJokenpoActivity)

      }
    }.addOnFailureListener(this) {
        app.showAuthError( this@PreJokenpoActivity)

    }

    //insufficient norleren
    if(!has_enough_norleren()){
      findViewById<FloatingActionButton>(R.id.floatingActionButton).visibility  =  View.GONE
    }else{
      val fab = findViewById<FloatingActionButton>(R.id.floatingActionButton)
      fab.visibility  =  View.VISIBLE
      fab.setOnClickListener(resolveFAB)
    }



    // Fallback that reveals the screen after 8000 ms even if no ad callback arrives.
    Handler().postDelayed({

      showScreen()
    }, 8000)

    // Success and failure both end the loading state, so a missing ad does not block the screen.
    AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")

        .forAppInstallAd({ ad ->

          populateAppInstallAdView(ad, findViewById(R.id.native_ad))
        })
        .forContentAd({ content_ad ->


          populateContentAdView(content_ad, findViewById(R.id.native_ad))
        })
        .withAdListener(object : AdListener() {
          override fun onAdLoaded() {
            showScreen()


          }

          override fun onAdFailedToLoad(errorCode: Int) {
            showScreen()

          }
        })
      .build()
      .loadAd(AdRequest.Builder().build())


    // Marks the second bottom item as the current section.
    findViewById<BottomNavigationView>(R.id.navigation).menu.getItem(1).isChecked = true


    findViewById<BottomNavigationItemView>(R.id.navigation_home).setOnClickListener {

      startActivity<SplashScreenActivity>()
      finish()
    }
    findViewById<BottomNavigationItemView>(R.id.navigation_extras).setOnClickListener{

      startActivity<ExtrasActivity>()
      finish()
    }
    findViewById<BottomNavigationItemView>(R.id.navigation_withdraw).setOnClickListener{

      startActivity<WithdrawActivity>()
      finish()
    }

    val playButton = findViewById<Button>(R.id.remainTimeTextView)
    // Play stays disabled until set_countdown_to_zero enables it, which resolveCountdown does from
    // onResume once no wait is left.
    playButton.isEnabled = false

    playButton.setOnClickListener{
      startActivity<PlayJokenpoActivity>()
      finish()
    }

  }


  override fun onDestroy() {
    // A countdown left running would keep writing to this finished screen and its stored user.
    if(cdtActived){
      cdt.cancel()
    }
    super.onDestroy()
  }

  override fun onResume() {

    super.onResume()

    // While offline, only the connection error is shown, and neither the countdown nor the toolbar
    // is refreshed.
    if(app.isOffline()){

      app.showConnectionError(this@PreJokenpoActivity)
    }else{

      resolveCountdown()
      update_toolbar()
    }

  }

  /**
   * Rebuilds the real countdown from UserSP on each resume and after each boost, cancelling any
   * running timer first.
   */
  private fun resolveCountdown(){

    if(cdtActived){
      cdt.cancel()
    }
    val c: Calendar = Calendar.getInstance()

    val diff =   c.timeInMillis/1000 - UserSP.jkp_last_timestamp

    // Example: with a 30-minute wait and the last play 600 s ago, (1800 - 600) * 1000 = 1,200,000
    // ms, counting down from about 20:00 once a second.
    var remainTime = (jkpTimeToWait*60 - diff)*1000

    if(remainTime > 0){

      // Capped at one full wait, as in boost_time.
      if(remainTime > (jkpTimeToWait*60*1000).toLong())
          remainTime = (jkpTimeToWait*60*1000).toLong()

      cdtActived = true

      cdt =  object : CountDownTimer(remainTime,1000) {

        override fun onTick(millisUntilFinished: Long) {


          // Formats mm:ss from the milliseconds left; 75,000 ms shows 01:15.
          val minuts = millisUntilFinished / 1000 / 60
          var seconds = millisUntilFinished /1000 % 60
          val timeText = String.format("%02d:%02d", minuts, seconds)
          val remainTimeTextView = findViewById<Button>(R.id.remainTimeTextView)
          remainTimeTextView.text = timeText
          remainTimeTextView.isEnabled = false

        }


        override fun onFinish() {

          set_countdown_to_zero()
        }
      }
      cdt.start()
    }else{
      // No time is left, so the play button is enabled at once.
      set_countdown_to_zero()
    }


  }

}
