/*
 * On this screen the player picks rock, scissor or paper. Each button passes its index as the
 * action string into the shared reCAPTCHA and ID-token chain. On success go_action hands both
 * tokens and the parsed choice to ResultJokenpoActivity and closes this screen. On failure the
 * app's captcha or auth dialog is shown. Back, from the system or the toolbar arrow, returns to
 * PreJokenpoActivity instead of popping the stack.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.norleren.bitcoinbtcfaucetfree.BSFFApp
import org.norleren.bitcoinbtcfaucetfree.R
import org.norleren.bitcoinbtcfaucetfree.presenters.BSFFPresenters

/**
 * The jokenpo move: rock 0, scissor 1, paper 2; ResultJokenpoActivity plays it.
 */
class PlayJokenpoActivity : AppCompatActivity() {

    val app = BSFFApp.getInstance()
    lateinit var auth: FirebaseAuth

    // The action string carries the choice.
    private val presenter = object : BSFFPresenters(this) {
        // s is the index set by the click listener, so toInt() gets back 0, 1 or 2.
        override fun go_action(idToken: String, captchaToken: String, s: String) {
            startActivity(intentFor<ResultJokenpoActivity>(
                    "captchaToken" to captchaToken, "idToken" to idToken, "choice" to s.toInt()))
            finish()
        }

        override fun show_captcha_error() = app.showCaptchaError(this@PlayJokenpoActivity)

        override fun show_auth_error() = app.showAuthError(this@PlayJokenpoActivity)
    }

    override fun onBackPressed() {
        startActivity<PreJokenpoActivity>()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_jokenpo)
        auth = FirebaseAuth.getInstance()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.choose_your_move)
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The position in this list is the move sent, so the list must keep the order given in the
        // class comment.
        listOf(R.id.rock_button, R.id.scissor_button, R.id.paper_button).forEachIndexed { choice, id ->
            findViewById<View>(id).setOnClickListener { presenter.do_recaptcha_and_go(auth, choice.toString()) }
        }
    }
}
