// Stand-in for the consent SDK's UserMessagingPlatform: the device's ConsentInformation. Consent is
// not served here: an update answers on the main looper that consent is not required (the status a
// device outside the regulated regions gets), kept in the app's preferences like the SDK keeps it.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UserMessagingPlatform {
    private const val FILE = "ump_consent"
    private const val KEY = "consent_status"

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = Info(context.applicationContext)

    private class Info(context: Context) : ConsentInformation {
        private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

        override val consentStatus: Int
            get() = prefs.getInt(KEY, ConsentInformation.ConsentStatus.UNKNOWN)

        override fun canRequestAds() = consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED ||
            consentStatus == ConsentInformation.ConsentStatus.OBTAINED

        override fun requestConsentInfoUpdate(
            activity: Activity,
            params: ConsentRequestParameters,
            onConsentInfoUpdateSuccessListener: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            onConsentInfoUpdateFailureListener: ConsentInformation.OnConsentInfoUpdateFailureListener,
        ) {
            Handler(Looper.getMainLooper()).post {
                if (activity.isDestroyed) {
                    onConsentInfoUpdateFailureListener.onConsentInfoUpdateFailure(FormError(1, "The activity is gone."))
                    return@post
                }
                if (consentStatus == ConsentInformation.ConsentStatus.UNKNOWN) {
                    prefs.edit().putInt(KEY, ConsentInformation.ConsentStatus.NOT_REQUIRED).apply()
                }
                onConsentInfoUpdateSuccessListener.onConsentInfoUpdateSuccess()
            }
        }
    }
}
