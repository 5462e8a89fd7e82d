/*
 * Shows the outcome of one rock/scissor/paper round. The player's choice and two tokens arrive in
 * the launching intent, and onCreate sends the choice through an authenticated SatoshiApi call. A
 * 2xx reply is written into UserSP, and buildScreen then reads the result, the computer's choice
 * and the prize back from there into a dialog. Closing that dialog reveals the play-again button,
 * which, like back and the toolbar arrow, goes to PlayJokenpoActivity or PreJokenpoActivity
 * depending on canPlayAgain. A native ad is loaded into the same layout independently of the
 * round.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAppInstallAd
import com.google.android.gms.ads.formats.NativeAppInstallAdView
import com.google.android.gms.ads.formats.NativeContentAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.livinglifetechway.k4kotlin_retrofit.enqueue

import java.util.Calendar

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.norleren.bitcoinbtcfaucetfree.BSFFApp
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.Utils.updateUserSP
import org.norleren.bitcoinbtcfaucetfree.models.SatoshiApi
import org.norleren.bitcoinbtcfaucetfree.models.ServiceGenerator

class ResultJokenpoActivity : AppCompatActivity() {

    /**
     * Both tokens are read from the intent in onCreate before getJokenpoData uses them, so that
     * order must be kept.
     */
    lateinit var captchaToken: String
    lateinit var idToken: String
    val app = BSFFApp.getInstance()


    /**
     * Codes for a move, compared against both the server's computer choice and the local choice;
     * -1 marks a missing or invalid value.
     */
    private val JKP_ROCK = 0
    private val JKP_SCISSOR = 1
    private val JKP_PAPER = 2

    /**
     * Codes compared against UserSP.jkp_result after the server reply.
     */
    private val JKP_TIE = 1
    private val JKP_WIN = 2
    private val JKP_LOSE = 0

    /**
     * Picked in buildScreen; stays null when a choice matches no code, leaving the ImageView
     * empty.
     */
    private var comp_choice_image: Drawable? = null
    private var user_choice_image: Drawable? = null

    /**
     * Every stop finishes the activity, so this screen is not resumed after the user leaves it.
     */
    override fun onStop() {
        super.onStop()
        finish()
    }

    /**
     * Allows another round when the wait has elapsed or tries remain. The wait is taken as minutes
     * and compared with a difference in epoch seconds. For example, with a wait of 30, a last
     * timestamp 1000 s ago and 2 of 3 tries used: 1800 - 1000 = 800 > 0, so the time check fails,
     * but 2 < 3 still returns true.
     */
    private fun canPlayAgain(): Boolean {
        val waitT = UserSP.jpk_time_to_wait
        val nTries = UserSP.jkp_n_tries_per_time
        val tLast = UserSP.jkp_last_timestamp
        val nTriesSLast = UserSP.jkp_n_tries_since_last_timestamp
        val timestamp = Calendar.getInstance().timeInMillis / 1000
        val diff = timestamp - tLast
        val hasTimePassed = waitT * 60 - diff <= 0

        return hasTimePassed || nTriesSLast < nTries

    }

    /**
     * Back follows the same routing as solveJkpScreenToGo.
     */
    override fun onBackPressed() {
        if(canPlayAgain()){
            startActivity<PlayJokenpoActivity>()
            finish()
        }
        else{
            startActivity<PreJokenpoActivity>()
            finish()
        }
    }

    fun update_toolbar(){
        val toolbar = findViewById<Toolbar>(R.id.toolbar);
        toolbar.title = resources.getString(R.string.satoshis)+": "+ UserSP.total_satoshi + "  |  Norleren: "+ UserSP.total_norleren
        // Converts satoshis to BTC at 1e-8 each. For example, 150000 gives "BTC: 0.00150000".
        toolbar.subtitle = String.format("BTC: %.8f", UserSP.total_satoshi * 0.00000001);
    }


    /**
     * Re-enables touch, swaps the spinner for the play-again button, then shows the fatal dialog.
     */
    fun showScreenError(){
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        findViewById<Button>(R.id.play_again).visibility = View.VISIBLE
        showUnknowError()
    }

    fun showUnknowError(){
        val title = resources.getString(R.string.unknown_error_title)
        val message = resources.getString(R.string.unknown_error_message)
        // OK restarts from the splash screen and ends this activity.
        val dialog = alert (message, title = title) {
            positiveButton("OK") {
                startActivity<SplashScreenActivity>()
                finish()
            }
        }
        // Showing a dialog on an activity that is finishing would fail, so the dialog is skipped
        // then.
        if (!isFinishing()) {
            dialog.show()
        }
    }

    private fun solveJokenpo(api: SatoshiApi){
        // Runs asynchronously with this activity as the callback owner. Only a 2xx reply leads to
        // the result dialog; redirects, client and server errors, failures and cancellation all go
        // to showScreenError.
        api.getJkpResult(choice).enqueue(this) {
            onCompleted { _, _, _ ->
            }
            on2xxSuccess { _, response ->
            val userModel = response!!.body()
            // Must run before buildScreen, which reads the result, computer choice and prize from
            // UserSP rather than from the response.
            updateUserSP(userModel)
            // Warns when the version stored from the reply is newer than the app's, but still goes
            // on to show the result.
            if (app.VERSION201 < UserSP.version300) {
                app.showOutdatedError(this@ResultJokenpoActivity)
            }

            buildScreen()

        }
            on3xxRedirection { _, _ ->

                showScreenError()
            }
            on4xxClientError { _, _ ->
                showScreenError()
            }
            on5xxServerError { _, _ ->
                showScreenError()
            }
            onFailureCallback { call, t ->
                showScreenError()
            }
            onCancelled { _, _ ->
                showScreenError()
            }
        }
    }

    /**
     * Maps the stored codes to text and images and shows them in a custom dialog. For example, a
     * result of 2, a computer choice of 1 and a local choice of 0 give the win title, the scissor
     * image for the computer and the rock image for the user. A -1 in any of the three replaces
     * the title with the error text, and later checks overwrite earlier ones. A result outside
     * -1..2 leaves the title null.
     */
    fun buildScreen(){

        var jkpResult: String? = null

        if (UserSP.jkp_result == -1){
            jkpResult = resources.getString(R.string.jokenpo_error)
        }
        //Resultado
        else if (UserSP.jkp_result == JKP_LOSE) {
            jkpResult = resources.getString(R.string.jokenpo_lose_title)

        } else if (UserSP.jkp_result == JKP_TIE) {
            jkpResult = resources.getString(R.string.jokenpo_tie_title)

        } else if (UserSP.jkp_result == JKP_WIN) {
            jkpResult = resources.getString(R.string.jokenpo_win_title)
        }
        //computer choice
        if (UserSP.jkp_computer_choice == -1){
            jkpResult = resources.getString(R.string.jokenpo_error)
        }
        else if (UserSP.jkp_computer_choice == JKP_ROCK) {
            comp_choice_image = resources.getDrawable(R.drawable.pedra)
        } else if (UserSP.jkp_computer_choice == JKP_PAPER) {
            comp_choice_image = resources.getDrawable(R.drawable.papel)
        } else if (UserSP.jkp_computer_choice == JKP_SCISSOR) {
            comp_choice_image = resources.getDrawable(R.drawable.tesoura)
        }
        //user choice

        if (choice == -1){
            jkpResult = resources.getString(R.string.jokenpo_error)
        }
        else if (choice == JKP_ROCK) {
            user_choice_image = resources.getDrawable(R.drawable.pedra)
        } else if (choice == JKP_PAPER) {
            user_choice_image = resources.getDrawable(R.drawable.papel)
        } else if (choice == JKP_SCISSOR) {
            user_choice_image = resources.getDrawable(R.drawable.tesoura)
        }


        val builder = AlertDialog.Builder(this)
        val layoutInflater = LayoutInflater.from(this)
        val alertDialogView: View = layoutInflater.inflate(R.layout.jokenpo_dialog_result, null)

        val computerChoiceImage = alertDialogView.findViewById<ImageView>(R.id.jkpComputerChoice)
        computerChoiceImage.setImageDrawable(comp_choice_image)

        val yourChoiceImage = alertDialogView.findViewById<ImageView>(R.id.jkpYourChoice)
        yourChoiceImage.setImageDrawable(user_choice_image)

        val yourResult = alertDialogView.findViewById<TextView>(R.id.jkpResult)
        yourResult.text= jkpResult

        val youGet = alertDialogView.findViewById<TextView>(R.id.jkpYouGet)
        // The prize line is built from UserSP.jpk_prize whatever the outcome.
        youGet.text = resources.getString(R.string.you_get)+ " " + UserSP.jpk_prize.toString() + " " + resources.getString(R.string.satoshis)



        builder.setView(alertDialogView)
        // Reveals the play-again button and refreshes the toolbar only after the dialog closes.
        builder.setPositiveButton(resources.getString(R.string.positive_button_text)){dialog, which ->
            show_screen()
            dialog.dismiss()
        }
        // Back or a tap outside the dialog restores the screen as OK does.
        builder.setOnCancelListener { show_screen() }


        if (!isFinishing()) {
            builder.show()
        }

    }
    private fun getJokenpoData() {
        // The service is built with both the id token and the captcha token attached.
        solveJokenpo(ServiceGenerator.createServiceWithAuthAndCapcha(SatoshiApi::class.java, idToken, captchaToken))
    }

    /**
     * Shows the spinner and hides play-again while the request is pending.
     */
    private fun hideScreen(){
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<Button>(R.id.play_again).visibility = View.GONE
    }

    /**
     * Refreshes the toolbar with the totals just saved to UserSP, wires play-again and re-enables
     * touch on the window.
     */
    private fun show_screen(){
        update_toolbar()
        val playAgain = findViewById<Button>(R.id.play_again)

        playAgain.setOnClickListener(solveJkpScreenToGo)

        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        findViewById<Button>(R.id.play_again).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * Set from the "choice" extra in onCreate; -1 when the extra is absent, which buildScreen
     * reports as an error.
     */
    private var choice = -1

    /**
     * Shared by the play-again button and the toolbar navigation arrow.
     */
    private val solveJkpScreenToGo = View.OnClickListener {
        if (canPlayAgain()){
            startActivity<PlayJokenpoActivity>()
            finish()
        }
        else {
            startActivity<PreJokenpoActivity>()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result_jokenpo)

        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val height = size.y
        // On displays shorter than 500 pixels, the ad media view is cut to 150 pixels high.
        if (height < 500){
            val adViewMedia = findViewById<MediaView>(R.id.appinstall_media)
            adViewMedia.layoutParams.height = 150
        }

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(this)

        captchaToken = intent.getStringExtra("captchaToken")
        idToken = intent.getStringExtra("idToken")
        // The move is read before getJokenpoData, which sends it.
        choice = intent.getIntExtra("choice",-1)


        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(solveJkpScreenToGo)
        // The spinner is shown before the request starts, so it covers the whole wait for the
        // reply.
        hideScreen()
        getJokenpoData()

        // Instantiate an AdLoader.Builder object and pass in your AdUnitID and a Context
        val adLoader = AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                .forAppInstallAd { ad -> populateAppInstallAdView(ad, findViewById(R.id.native_ad)) }
                .forContentAd { ad -> populateContentAdView(ad, findViewById(R.id.native_ad)) }
                .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Binds only the headline, call to action and media view of a content ad into the app-install
     * layout. Views must be registered before setNativeAd so the SDK can track them.
     */
    private fun populateContentAdView(nativeContentAd: NativeContentAd,
                                      adView: NativeAppInstallAdView) {

        adView.headlineView = adView.findViewById(R.id.ad_headline)

        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)

        adView.mediaView = adView.findViewById(R.id.appinstall_media)


        (adView.headlineView as TextView).text = nativeContentAd.headline

        (adView.callToActionView as Button).text = nativeContentAd.callToAction
        // This method tells the Google Mobile Ads SDK that you have finished populating
        // your native ad view with this native ad.
        adView.setNativeAd(nativeContentAd)
    }

    /**
     * Binds the same three views as for content ads and hands the ad to the view last. The video
     * callbacks add no behaviour beyond the default end handler.
     */
    private fun populateAppInstallAdView(nativeAppInstallAd: NativeAppInstallAd,
                                         adView: NativeAppInstallAdView) {
        // Get the video controller for the ad. One will always be provided, even if the ad doesn't
        // have a video asset.
        val videoController = nativeAppInstallAd.videoController

        // Create a new VideoLifecycleCallbacks object and pass it to the VideoController. The
        // VideoController will call methods on this object when events occur in the video
        // lifecycle.
        videoController.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
            override fun onVideoEnd() {
                super.onVideoEnd()
            }
        }

        adView.headlineView = adView.findViewById(R.id.ad_headline)

        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)

        adView.mediaView = adView.findViewById(R.id.appinstall_media)

        (adView.headlineView as TextView).text = nativeAppInstallAd.headline

        (adView.callToActionView as Button).text = nativeAppInstallAd.callToAction


        videoController.hasVideoContent()

        // This method tells the Google Mobile Ads SDK that you have finished populating
        // your native ad view with this native ad.
        adView.setNativeAd(nativeAppInstallAd)
    }
}
