/*
 * Drives the event pipeline's CallbackDispatcher kinds against one EventStore whose clock is the
 * mutable now field, so a test moves time by assigning to it instead of waiting. Events enter
 * through TransportImpl by way of send; kind 26 runs the store's clean-up and returns how many
 * rows it dropped, kind 25 reads the accumulated ClientMetrics, and kind 24 over MetricsUploadTask
 * clears them. WorkInitializer under kind 27 turns the stored events into JobScheduler jobs, one
 * for each transport context that still has events. The last two tests cover NoopHandler's lookups
 * and factories, and the kinds that pass work on to a wrapped object.
 */
package dispatch

import android.app.Application
import android.app.job.JobScheduler
import android.util.Base64
import app.ads.CallbackDispatcher
import app.util.NoopHandler
import com.google.firebase.inappmessaging.internal.ProgramaticContextualTriggers
import com.google.firebase.inappmessaging.internal.injection.modules.ProgrammaticContextualTriggerFlowableModule
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent
import encoding.Priority
import executor.ExecutionGuard
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import metrics.ClientMetrics
import metrics.DropReason
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import persistence.EventStore
import persistence.StoreConfig
import runtime.TransportContext
import runtime.TransportImpl
import scheduling.JobInfoScheduler
import scheduling.MetricsUploadTask
import scheduling.WorkInitializer
import java.net.Inet4Address
import java.util.concurrent.ConcurrentSkipListMap

/**
 * This swaps in a plain Application, so the app's own Application class is not created for these
 * tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DispatchTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The store's clock reads this field each time, so a test sets now before every step it wants
     * stamped at that time.
     */
    private var now = 1_000L
    /**
     * Clean-up at time t drops events stored before t - 600_000; at 1_000_000 the cut-off is
     * 400_000.
     */
    private val store = EventStore(app, { now }, StoreConfig(eventCleanUpAge = 600_000L), null)

    /**
     * Every context gets Priority.HIGHEST; extras default to null.
     */
    private fun context(name: String, extras: ByteArray? = null) =
        TransportContext.builder().setBackendName(name).also { it.priority = Priority.HIGHEST; it.extras = extras }.build()

    /** Sends [count] events through the engagement-metrics logger kind, as the messaging SDK does. */
    private fun send(transport: TransportImpl, count: Int) =
        repeat(count) { CallbackDispatcher(transport, 0).logEvent(byteArrayOf(it.toByte())) }

    /**
     * Counts rows straight from the store's SQLite database, so the checks see what clean-up
     * actually deleted.
     */
    private fun countRows(table: String) =
        store.getDatabase().rawQuery("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun cleanUpDropsOldEventsAndMetricsReportThemUntilUploaded() {
        val a = TransportImpl(context("cct"), "FIREBASE_A", store)
        // Two log sources share one backend and store; the metrics are kept per source name.
        val b = TransportImpl(context("cct"), "FIREBASE_B", store)
        now = 100_000L
        send(a, 2); send(b, 1)
        now = 900_000L
        send(a, 1)
        now = 1_000_000L // cut-off 400_000: the three events of 100_000 expire

        // Kind 26 returns the number of rows dropped: A's two events and B's one from 100_000. A's
        // event from 900_000 is newer than the cut-off and stays.
        assertEquals(3, CallbackDispatcher(store, 26).execute())
        assertEquals(1, countRows("events"))
        // A later clean-up adds to the counts already recorded.
        now = 1_600_000L
        // Now the cut-off is 1_000_000, so the 900_000 event expires as well.
        assertEquals(1, CallbackDispatcher(store, 26).execute())
        assertEquals(0, countRows("events"))

        val metrics = CallbackDispatcher(store, 25).execute() as ClientMetrics
        assertEquals(setOf("FIREBASE_A", "FIREBASE_B"), metrics.logSourceMetrics.keys)
        // A's 3 is 2 + 1 from two separate clean-ups, merged into a single MESSAGE_TOO_OLD entry
        // for that source.
        assertEquals(3L, metrics.logSourceMetrics["FIREBASE_A"]!!.single().eventsDroppedCount)
        assertEquals(DropReason.MESSAGE_TOO_OLD, metrics.logSourceMetrics["FIREBASE_B"]!!.single().reason)
        assertEquals(1L, metrics.logSourceMetrics["FIREBASE_B"]!!.single().eventsDroppedCount)
        // The window runs from the store's creation (first event) to now.
        assertEquals(100_000L to 1_600_000L, metrics.windowStartMs to metrics.windowEndMs)

        // After the metrics upload the counts are cleared and the window starts anew.
        now = 2_000_000L
        // The upload task's execute returns null; the reset it causes shows only in the next kind
        // 25 read.
        assertEquals(null, CallbackDispatcher(MetricsUploadTask(store), 24).execute())
        val after = CallbackDispatcher(store, 25).execute() as ClientMetrics
        assertTrue(after.logSourceMetrics.isEmpty())
        // The new window starts at the now of the reset, 2_000_000.
        assertEquals(2_000_000L, after.windowStartMs)
    }

    @Test
    fun workInitializerSchedulesOneJobPerContextWithEvents() {
        val extras = byteArrayOf(1, 2, 3)
        send(TransportImpl(context("cct", extras), "A", store), 2)
        send(TransportImpl(context("cct", extras), "B", store), 1)
        send(TransportImpl(context("fll"), "C", store), 1)
        now = 10_000_000L
        // The cut-off is 9_400_000, so the four events stored at the initial now of 1_000 are
        // removed, and "fll" has nothing left to schedule.
        CallbackDispatcher(store, 26).execute()
        send(TransportImpl(context("cct", extras), "A", store), 1)
        send(TransportImpl(context("other"), "D", store), 1)
        // Backed by Robolectric's JobScheduler, whose pending jobs are read below.
        val initializer = WorkInitializer(store, JobInfoScheduler(app))

        CallbackDispatcher(initializer, 27).execute()
        // A second run adds no jobs, so the count stays at 2.
        CallbackDispatcher(initializer, 27).execute()

        val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs
        assertEquals(setOf("cct", "other"), jobs.map { it.extras.getString("backendName") }.toSet())
        assertEquals(2, jobs.size)
        val cct = jobs.single { it.extras.getString("backendName") == "cct" }
        // The job stores extras as a Base64 string; decoding it with flags 0 gives back the
        // original bytes.
        assertTrue(extras.contentEquals(Base64.decode(cct.extras.getString("extras"), 0)))
        assertEquals(Priority.HIGHEST.ordinal, cct.extras.getInt("priority"))
        assertEquals(1, cct.extras.getInt("attemptNumber"))
    }

    @Test
    fun noopHandlerKeepsIpv4OnlyAndBuildsFreshCollections() {
        // NoopHandler behaves according to its number: 3 resolves addresses and builds the objects
        // below, 15 makes a ConcurrentSkipListMap, and 11 names itself EmptyConsumer.
        val handler = NoopHandler(3)
        assertEquals(listOf("127.0.0.1"), handler.lookup("127.0.0.1").map { it.hostAddress })
        // IPv6 results are filtered out, so "::1" gives an empty list rather than an error.
        assertTrue(handler.lookup("::1").isEmpty())
        assertTrue(handler.lookup("localhost").all { it is Inet4Address })

        assertTrue(NoopHandler(15).construct() is ConcurrentSkipListMap<*, *>)
        assertTrue(handler.construct() is LinkedHashSet<*>)
        // Each create call builds a new empty ArrayList, so callers never share one collection.
        assertNotSame(handler.create(), handler.create())
        assertEquals(ArrayList<Any>(), handler.create())
        assertTrue(handler.test("anything"))
        assertEquals("EmptyConsumer", NoopHandler(11).toString())
    }

    @Test
    fun delegatingKindsReachTheirTargets() {
        // Programmatic triggers flow out of a buffered Flowable fed by the triggers' listener.
        val triggers = ProgramaticContextualTriggers()
        // The kind-0 dispatcher serves as the FlowableOnSubscribe over the module; test()
        // subscribes at once and BUFFER keeps every trigger, so both arrive in order.
        val stream = Flowable.create(CallbackDispatcher(ProgrammaticContextualTriggerFlowableModule(triggers), 0), BackpressureStrategy.BUFFER).test()
        triggers.triggerEvent("app_open")
        triggers.triggerEvent("connect")
        stream.assertValues("app_open", "connect")

        // Kind 13 encodes a session event for its transport.
        val bytes = CallbackDispatcher(EventGDTLogger(), 13).apply(SessionEvent("SESSION_START", "s1", 5L)) as ByteArray
        // session_id carries the second constructor argument of SessionEvent.
        assertEquals("s1", JSONObject(String(bytes)).getString("session_id"))

        // Kind 3: a failing task does not stall the tasks queued after it.
        val ran = ArrayList<Int>()
        // The guard runs each task inside runCatching, so the first task's exception is swallowed
        // and the second task still runs.
        val guard = ExecutionGuard { task -> runCatching { task.run() } }
        guard.execute { ran.add(1); throw IllegalStateException("boom") }
        guard.execute { ran.add(2) }
        assertEquals(listOf(1, 2), ran)
    }
}
