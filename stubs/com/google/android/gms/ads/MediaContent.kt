// Stand-in for Google Mobile Ads' MediaContent: a native ad's media; stand-in ads have no video.
package com.google.android.gms.ads

class MediaContent {
    val videoController = VideoController()
    fun hasVideoContent(): Boolean = false
}
