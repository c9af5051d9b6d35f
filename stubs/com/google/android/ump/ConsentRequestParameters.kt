// Stand-in for the consent SDK's ConsentRequestParameters: what a consent update request asks for
// (the app asks with the defaults).
package com.google.android.ump

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}
