// Stand-in for Google Mobile Ads' LoadAdError: the error a failed ad load reports.
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain) {
    companion object {
        const val ERROR_DOMAIN = "com.google.android.gms.ads"
        const val ERROR_CODE_INVALID_REQUEST = 1

        // The stand-in serves an ad for every non-blank unit id; a blank one is an invalid request.
        internal fun forUnit(adUnitId: String?): LoadAdError? =
            if (adUnitId.isNullOrBlank()) LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid request: the ad unit id is blank.", ERROR_DOMAIN)
            else null
    }
}
