package mainscreen

import android.util.Log
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * Listener of the flag image loads on the main screen; kind tells which load it is
 * (0 initial, 1 chosen server, 2 cleared server, 3 restored server).
 */
class DelayedRunnable(private val kind: Int) : ImageRequest.Listener {
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        Log.d("FlagImage", "kind $kind loaded ${request.data}")
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        Log.e("FlagImage", "kind $kind failed ${request.data}", result.throwable)
    }
}
