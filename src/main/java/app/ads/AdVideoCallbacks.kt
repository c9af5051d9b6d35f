package app.ads

import android.util.Log
import com.google.android.gms.ads.VideoController

/** Follows the video of the disconnecting screen's native ad. */
class AdVideoCallbacks : VideoController.VideoLifecycleCallbacks() {
    override fun onVideoEnd() {
        Log.d("AdVideoCallbacks", "Video status: Video playback has ended.")
        super.onVideoEnd()
    }
}
