// Stand-in for Google Mobile Ads' VideoController: the video of a native ad (stand-in ads carry none).
package com.google.android.gms.ads

class VideoController {
    private var heldVideoLifecycleCallbacks: VideoLifecycleCallbacks? = null
    val videoLifecycleCallbacks: VideoLifecycleCallbacks? get() = heldVideoLifecycleCallbacks

    fun setVideoLifecycleCallbacks(callbacks: VideoLifecycleCallbacks?) {
        heldVideoLifecycleCallbacks = callbacks
    }

    abstract class VideoLifecycleCallbacks {
        open fun onVideoStart() {}
        open fun onVideoPlay() {}
        open fun onVideoPause() {}
        open fun onVideoEnd() {}
        open fun onVideoMute(muted: Boolean) {}
    }
}
