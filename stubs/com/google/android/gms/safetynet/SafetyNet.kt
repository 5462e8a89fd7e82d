// Stand-in for SafetyNet reCAPTCHA, not the real library: every check passes with a fresh random token.
package com.google.android.gms.safetynet

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object SafetyNet {
    @JvmStatic fun getClient(activity: Activity) = SafetyNetClient()
}

class SafetyNetClient {
    fun verifyWithRecaptcha(siteKey: String): Task<SafetyNetApi.RecaptchaTokenResponse> =
        Tasks.forResult(SafetyNetApi.RecaptchaTokenResponse("captcha-" + UUID.randomUUID()))
}

interface SafetyNetApi {
    class RecaptchaTokenResponse(val tokenResult: String)
}
