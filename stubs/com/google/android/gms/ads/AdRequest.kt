// Stand-in for Google Mobile Ads' AdRequest: the request an ad load is made with (no targeting here).
package com.google.android.gms.ads

open class AdRequest protected constructor() {
    open class Builder {
        open fun build(): AdRequest = AdRequest()
    }
}
