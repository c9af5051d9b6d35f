// Stand-in for Google's User Messaging Platform (consent SDK) ConsentInformation: the consent state
// of this device and its update request. No consent server is reached.
package com.google.android.ump

import android.app.Activity

interface ConsentInformation {
    /** One of [ConsentStatus]. */
    val consentStatus: Int

    /** True once consent is not required or has been obtained. */
    fun canRequestAds(): Boolean

    /** Brings the consent state up to date, then answers one of the listeners on the main looper. */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onConsentInfoUpdateSuccessListener: OnConsentInfoUpdateSuccessListener,
        onConsentInfoUpdateFailureListener: OnConsentInfoUpdateFailureListener,
    )

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }
}
