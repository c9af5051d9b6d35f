package splashsteps

import androidx.activity.result.ActivityResultCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import logging.ErrorLogger

/**
 * The splash's answers: the notification permission result (the splash then leaves, granted or not)
 * and the consent update. consentStatus 1 means ads may be requested, -1 that consent info failed;
 * it stays 0 while consent is still to be given (showFinalProgress then asks again later).
 */
class ConsentCallback(private val activity: SplashActivity) : ActivityResultCallback<Boolean>,
    ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener {

    override fun onActivityResult(result: Boolean) {
        DelayedRunnable.openMain(activity)
    }

    override fun onConsentInfoUpdateSuccess() {
        if (activity.consentInformation.canRequestAds()) activity.consentStatus = 1
    }

    override fun onConsentInfoUpdateFailure(formError: FormError) {
        activity.consentStatus = -1
        ErrorLogger.log(activity.TAG, "checkGDPR", null, "${formError.errorCode}: ${formError.message}")
    }
}
