/*
 * Decides at start-up whether to show a Google sign-in button or a timed splash screen, depending
 * on whether Firebase already has a signed-in user. The splash path fetches a fresh ID token,
 * requests the user's info with it, stores that info through updateUserSP and loads an
 * interstitial ad at the same time. A CountDownTimer polls two flags, adReady and dataReady, until
 * both are set. It then shows the ad or moves straight to ClaimSatoshiActivity; any failure ends
 * in a dialog that signs out and recreates the activity.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import com.firebase.ui.auth.AuthUI
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.common.SignInButton
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.livinglifetechway.k4kotlin_retrofit.enqueue
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.norleren.bitcoinbtcfaucetfree.BSFFApp
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.Utils.updateUserSP
import org.norleren.bitcoinbtcfaucetfree.models.SatoshiApi
import org.norleren.bitcoinbtcfaucetfree.models.ServiceGenerator

class SplashScreenActivity : AppCompatActivity() {

    //grupo de varibles e instancias.
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Checked again in onActivityResult so that only the sign-in flow's result leads to the splash
     * screen.
     */
    private val RC_SIGN_IN = 456
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private var currentUser: FirebaseUser? = null
    /**
     * Set on load and on load failure alike, so the timer only waits for the ad attempt to finish,
     * not for it to succeed.
     */
    private var adReady = false
    /**
     * Set only after a 2xx info response has been written by updateUserSP.
     */
    var dataReady = false
    val app = BSFFApp.getInstance()
    /**
     * Kept so that showLoginError and onDestroy can stop polling.
     */
    private var splashTimer: CountDownTimer? = null

    private val adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //firebase remote config
        mFirebaseRemoteConfig.fetch().addOnCompleteListener(this) {
            if (it.isSuccessful) {
                mFirebaseRemoteConfig.activateFetched()
            }
        }
        //default
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults)
        //fetch
        mFirebaseRemoteConfig.fetch(1)
            .addOnCompleteListener(this, OnCompleteListener {
                if (it.isSuccessful) {
                    mFirebaseRemoteConfig.activateFetched()
                }
            })
        // When app.VERSION201 is below UserSP.version300, the outdated screen opens and
        // configInterAd is not called.
        if(app.VERSION201 < UserSP.version300){
            startActivity<OutdatedVersionActivity>()
        }
        else{
            configInterAd()
        }
        //config layout
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash_screen)
        currentUser = auth.currentUser

        //mostrar pantalla.
        if(currentUser == null){
            showLoginScreen()
        }
        else{
            showSplashScreen()
        }
    }
    private var mFirebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    private fun showLoginScreen(){
        val loginButton = findViewById<SignInButton>(R.id.login_with_google)
        loginButton.visibility = View.VISIBLE
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
        loginButton.setOnClickListener { loginWithGoogle() }

    }
    private fun configInterAd() {
        mInterstitialAd = InterstitialAd(this).apply {
            adUnitId = this@SplashScreenActivity.adUnitId
            loadAd(AdRequest.Builder().build())
            adListener = this@SplashScreenActivity.adListener()
        }
    }
    /**
     * A load failure also marks the ad ready, so a missing ad does not hold the splash for the
     * full 30 seconds.
     */
    private fun adListener() = object : AdListener() {
        override fun onAdFailedToLoad(errorCode: Int) {
            adReady = true
        }
        override fun onAdLeftApplication() {
        }
        override fun onAdOpened() {
        }
        override fun onAdLoaded() {
            adReady = true
        }
        // Closing the ad is the point at which the splash continues to ClaimSatoshiActivity.
        override fun onAdClosed() {
            startActivity<ClaimSatoshiActivity>()
            finish()
        }
    }
    private fun showSplashScreen(){

        // Polls every 500 ms for up to 30000 ms, which is about 60 checks; for example, if both
        // flags are set 2.3 s in, the tick at 2.5 s moves on.
        splashTimer = object : CountDownTimer(30000, 500) {

            override fun onTick(millisUntilFinished: Long) {
                if(adReady && dataReady) {
                    if (mInterstitialAd.isLoaded) {
                        // cancel comes first so later ticks cannot show the ad or start the next
                        // activity a second time.
                        cancel()
                        mInterstitialAd.show()
                    } else {
                        cancel()
                        startActivity<ClaimSatoshiActivity>()
                        finish()
                    }
                }
            }

            // Reached only if the flags never both became true within 30 s.
            override fun onFinish() {
                cancel()
                showLoginError(auth)
            }
        }.start()
        //hide google login button
        val loginButton = findViewById<SignInButton>(R.id.login_with_google)
        loginButton.visibility = View.GONE

        //show progress bar
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        // Starts the chain token, then info request, then dataReady that the timer waits on.
        loadData()

    }

    private fun solveInfoRequest(api: SatoshiApi){
        // Only a 2xx response sets dataReady; a 4xx response or a failure shows the error, while
        // other codes leave the timer to reach onFinish.
        api.infoData().enqueue(this) {
            onCompleted { call, response, throwable ->  }
            on2xxSuccess { call, response ->
                    val user = response!!.body()

                //invocamos la función que actualizará el SP con la info del usuario.
                updateUserSP(user)
                dataReady = true

            }
            on200Ok { call, response ->  }
            on4xxClientError { call, response ->  showLoginError(auth)}
            onFailureNotCancelled { call, throwable -> showLoginError(auth) }
            }
    }

    private fun getUserInfo(idToken: String){
        val api = ServiceGenerator.createServiceWithAuthAndCapcha(SatoshiApi::class.java, idToken)
        solveInfoRequest(api)
    }

    private fun loadData(){
        // getIdToken(true) forces a refreshed token; currentUser must be non-null here, which both
        // callers of showSplashScreen arrange first.
        currentUser!!.getIdToken(true)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val result: GetTokenResult = task.result
                    val idToken = result.token
                    if (idToken != null) {
                        getUserInfo(idToken)
                    } else {
                        showLoginError(auth)
                    }
                } else {
                    showLoginError(auth)
                }
            }
    }

    private fun loginWithGoogle() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        val action = AuthUI.getInstance()
            .createSignInIntentBuilder()
            .setAvailableProviders(listOf(AuthUI.IdpConfig.GoogleBuilder().build()))
            .build()
        // The sign-in result comes back through onActivityResult with RC_SIGN_IN.
        startActivityForResult(action, RC_SIGN_IN)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.INVISIBLE
        /**
         * User can cancel progress dialog
         */
        if (requestCode == RC_SIGN_IN) {
            // A sign-in result other than RESULT_OK, such as a cancel, does nothing, so the login
            // button stays usable.
            if (resultCode == RESULT_OK) {
                currentUser = auth.currentUser
                showSplashScreen()
            }
        } else {
            showLoginError(auth)
        }
    }

    /**
     * Signing out before recreate makes the next onCreate find no user and show the login button
     * again.
     */
    fun showLoginError(auth: FirebaseAuth) {
        //obtenemos los mensajes necesarios
        val title = resources.getString(R.string.auth_error_title)
        val message = resources.getString(R.string.auth_error_message)
        // The error is final: the splash timer must not report it a second time.
        splashTimer?.cancel()

        //generamos el dialog.
        if(!isFinishing) {
            alert(message, title) {
                positiveButton(android.R.string.yes) {
                    if (auth.currentUser != null) {
                        auth.signOut()
                    }
                    recreate()
                }
            }.show()
        }
    }

    override fun onDestroy() {
        // A timer left running would report a login error from this destroyed screen.
        splashTimer?.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so connectivity is checked again when the user comes back to this
        // screen.
        if(app.isOffline()){
            app.showConnectionError(this@SplashScreenActivity)
        }
    }

}
