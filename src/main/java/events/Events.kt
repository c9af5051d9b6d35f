package events

import com.google.android.gms.ads.interstitial.InterstitialAd
import com.selrabex.jimbo2023.app.dto.LocationModel

/** A server chosen on the server screen: its location and the index in location.servers. */
data class ServerSelection(val location: LocationModel, val serverIndex: Int)

/** The connection was stopped: the main screen turns disconnected. */
class ConnectionEvent

/** Auto-connect starts: the main screen runs the server search. */
class ConnectionStartEvent

/** A smart disconnect ad was dismissed. */
class AdEvent

/** Published to start the reward-time flow; also holds the ads kept across screens. */
class AdCache {
    companion object {
        /** The smart disconnect interstitial loaded on the second splash, shown from the main screen. */
        @JvmStatic
        var smartAd: InterstitialAd? = null
    }
}
