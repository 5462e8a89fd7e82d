/*
 * Collects an email address, runs a reCAPTCHA check and a fresh Firebase ID token fetch, then
 * posts a withdrawal request through SatoshiApi. onCreate wires a text watcher that stores the
 * trimmed email and enables the button, and the click listener that starts the chain. The chain
 * runs in order: the email pattern check, then reCAPTCHA, then the ID token, then an authenticated
 * service from ServiceGenerator, then solve_withdraw. A 2xx reply updates the stored satoshi total
 * and opens the withdraw history; any other outcome shows an error dialog that leads back to the
 * splash screen.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import com.google.android.gms.safetynet.SafetyNet
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.livinglifetechway.k4kotlin_retrofit.RetrofitCallback
import com.livinglifetechway.k4kotlin_retrofit.enqueue
import kotlinx.android.synthetic.main.activity_xapo_withdraw.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.intentFor
import org.norleren.bitcoinbtcfaucetfree.BSFFApp
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.Utils.UserSP
import org.norleren.bitcoinbtcfaucetfree.models.SatoshiApi
import org.norleren.bitcoinbtcfaucetfree.models.ServiceGenerator
import org.norleren.bitcoinbtcfaucetfree.models.WtdModel

/**
 * Open, with open service and insertEmailMessage, so a subclass can reuse the whole flow with
 * another service code and prompt text.
 */
open class XapoWithdrawActivity : AppCompatActivity() {

    val app = BSFFApp.getInstance()
    /**
     * Written only by the text watcher; read by the click listener and by solve_withdraw.
     */
    lateinit var xapoEmailValue: String
    lateinit var auth: FirebaseAuth
    /**
     * Sent as the second argument of mkWithdraw; defaults to XAPO_SERVICE, which is 2.
     */
    open val service = XAPO_SERVICE
    open val insertEmailMessage = R.string.to_wtd_insert_xapo


    companion object {
        private val XAPO_SERVICE = 2
    }

    private val doRecaptchaAndGo = View.OnClickListener {

        // Checked again on click because the watcher enables the button but nothing here disables
        // it again; choosing OK on the alert recreates the activity and resets the form.
        if (!Patterns.EMAIL_ADDRESS.matcher(xapoEmailValue).matches()){
            alert(resources.getString(insertEmailMessage),resources.getString(R.string.invalid_email)){
                positiveButton("OK"){
                    recreate()
                }
            }.show()
        } else {
            SafetyNet.getClient(this).verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
                    .addOnSuccessListener(this) { response ->
                        // Indicates communication with reCAPTCHA service was
                        // successful.
                        val userResponseToken = response.tokenResult
                        // An empty reCAPTCHA token ends the chain silently, with no request and no
                        // dialog.
                        if (userResponseToken.isNotEmpty()) {
                            val captchaToken = response.tokenResult
                            // Passing true forces a token refresh; the !! assumes a user is signed
                            // in when this screen is used.
                            auth.currentUser!!.getIdToken(true)
                                    .addOnCompleteListener { task ->
                                        if (task.isSuccessful) {
                                            val idToken = task.result.token

                                            if (idToken != null) {
                                                // Both the ID token and the captcha token go to the
                                                // factory so the withdrawal call carries them.
                                                val api = ServiceGenerator.createServiceWithAuthAndCapcha(
                                                        SatoshiApi::class.java, idToken, captchaToken)
                                                solve_withdraw(api)

                                            } else {
                                                app.showAuthError(this)
                                            }
                                        } else {
                                            app.showAuthError(this)
                                        }
                                    }
                        }
                    }
        }
    }


    /**
     * Choosing OK returns to the splash screen and finishes this activity; the dialog is not shown
     * if the activity is already finishing.
     */
    fun showUnknowError() {
        val msg = resources.getString(R.string.unknown_error_message)
        val title = resources.getString(R.string.unknown_error_title)
        val dialog = alert(msg,title){
            positiveButton("OK"){
                startActivity(intentFor<SplashScreenActivity>())
                finish()
            }
        }
        if (!isFinishing) {
            dialog.show()
        }
    }

    private fun showScreenError () {
        showUnknowError()
    }


    fun solve_withdraw( api:SatoshiApi ) {
        // Exactly one of the status-range or failure callbacks below handles each outcome;
        // onCompleted is left empty.
        api.mkWithdraw(xapoEmailValue, service).enqueue(this, RetrofitCallback<WtdModel> {
                onCompleted { call, response, e ->

                }
                on2xxSuccess { call, response ->
                    val wtdModel = response!!.body()
                    // The server's total replaces the locally stored one, so other screens that
                    // read UserSP show the post-withdrawal balance.
                    UserSP.total_satoshi = wtdModel.wtd.total_satoshi
                    startActivity(intentFor<WithdrawHistoryActivity>("iswith" to true))
                }
                on3xxRedirection { call, response ->
                    showScreenError()
                }
                on4xxClientError { call, response ->
                    showScreenError()
                }
                on5xxServerError { call, response ->
                    showScreenError()
                }
                onFailureCallback { call, t ->
                    showScreenError()
                }
                onCancelled { call, t ->
                    showScreenError()
                }
        })
    }

    /**
     * Opens the splash screen without calling super, so this activity is not finished by back.
     */
    override fun onBackPressed() {
        startActivity(intentFor<SplashScreenActivity>())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        BSFFApp.getInstance()
        auth = FirebaseAuth.getInstance()
        setContentView(R.layout.activity_xapo_withdraw)

        FirebaseAnalytics.getInstance(this)

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha)

        toolbar.title = resources.getString(R.string.satoshis)+": "+UserSP.total_satoshi.toString() +"  |  Norleren: "+UserSP.total_norleren.toString()
        // Converts satoshis to BTC at 1e-8 each, e.g. 12345 satoshis gives "BTC: 0.00012345".
        toolbar.subtitle = String.format("BTC: %.8f",UserSP.total_satoshi*0.00000001)
        toolbar.setNavigationOnClickListener{
            startActivity(intentFor<SplashScreenActivity>())

        }

        xapoEmail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // Trims every character at or below a space, so leading or trailing control
                // characters never reach the pattern check.
                xapoEmailValue = this@XapoWithdrawActivity.xapoEmail!!.text.toString().trim { it <= ' ' }
                if (Patterns.EMAIL_ADDRESS.matcher(xapoEmailValue).matches()){
                    xapoButton.isEnabled = true
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

        })

        xapoButton.setOnClickListener(doRecaptchaAndGo)


    }
}
