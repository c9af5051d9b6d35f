package dispatch

import android.app.Application
import app.ads.CallbackDispatcher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import persistence.EventStore
import persistence.StoreConfig
import runtime.TransportContext
import runtime.TransportImpl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScratchTest {
    @Test
    fun dump() {
        var now = 100_000L
        val store = EventStore(RuntimeEnvironment.getApplication(), { now }, StoreConfig(600_000L), null)
        val a = TransportImpl(TransportContext.builder().setBackendName("cct").build(), "A", store)
        println("ins " + a.send(byteArrayOf(1)) + " " + a.send(byteArrayOf(2)))
        now = 900_000L
        println("ins " + a.send(byteArrayOf(3)))
        fun dump(t: String) = store.getDatabase().rawQuery("SELECT * FROM $t", null).use { c -> while (c.moveToNext()) println(t + ": " + (0 until c.columnCount).joinToString { c.getColumnName(it) + "=" + (if (c.getType(it) == 4) "blob" else c.getString(it)) }) }
        dump("events"); dump("transport_contexts")
        now = 1_000_000L
        println("deleted " + CallbackDispatcher(store, 26).execute())
        dump("events"); dump("log_event_dropped")
    }
}
