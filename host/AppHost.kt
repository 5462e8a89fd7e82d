// The README's start: runs the app in its host, Robolectric, against the backend replacement.
package host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.Toolbar
import android.view.ViewGroup
import backend.Backend
import com.firebase.ui.auth.SignInActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.norleren.bitcoinbtcfaucetfree.R
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppHost {
    /**
     * A single test that walks from the launcher screen through sign-in to the screen that
     * follows, printing that screen and its toolbar title instead of asserting anything.
     */
    @Test
    fun start() {
        // The backend is started before any screen exists, so the splash screen's first requests
        // can reach it; only its return value is printed.
        println("Backend replacement at " + Backend.start())
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launcher entry decides the first screen; !! fails the run if the package
        // has none.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = start(launcher)
        // The first child of the login_with_google group is clicked, which makes the splash screen
        // start the sign-in activity for a result.
        splash.findViewById<ViewGroup>(R.id.login_with_google).getChildAt(0).performClick()
        val signIn = shadowOf(splash).nextStartedActivityForResult
        // The same start is drained from the plain started-activity queue too, so
        // peekNextStartedActivity below only sees a screen started after sign-in.
        shadowOf(splash).nextStartedActivity
        // As in AppTest, setting up the sign-in activity leaves a current user in FirebaseAuth
        // before the result is delivered.
        Robolectric.buildActivity(SignInActivity::class.java, signIn.intent).setup()
        shadowOf(splash).receiveResult(signIn.intent, Activity.RESULT_OK, null)
        val shadow = shadowOf(splash)
        // Up to 600 rounds, each sleeping 20 ms of real time for background replies and moving the
        // main looper clock 100 ms, which gives about 12 s of real time and 60 s of looper time.
        for (i in 0 until 600) {
            if (shadow.peekNextStartedActivity() != null) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val next = start(shadow.nextStartedActivity)
        // Idling once more runs what the new screen posted during setup, so the printed toolbar
        // title is current.
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen: " + next.javaClass.simpleName)
        println("Toolbar: " + next.findViewById<Toolbar>(R.id.toolbar)?.title)
    }

    /** Creates, starts and resumes the activity an intent names. */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}
