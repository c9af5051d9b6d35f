/*
 * Events reach SQLite through persist. It resolves the event's transport context to a row in
 * transport_contexts, inserting one when no match exists, and stores the payload under that row's
 * id inside one transaction. Dropped-event counts are kept per (log_source, reason) pair and grown
 * in place by recordDropped. lastMetricsUploadMs reads the single state row written when the
 * database is first created. Both cursor reads here go through withCursor, which hands the cursor
 * to a StoreFunction and closes it afterwards. The clock and config are constructor parameters,
 * defaulting to system time and a seven-day clean-up age.
 */
package persistence

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import encoding.PriorityMapping
import metrics.DropReason
import runtime.TransportContext

/** The time source of the event store, in milliseconds. */
fun interface StoreClock {
    /**
     * Returns the current time in milliseconds; the store stamps event rows and the initial
     * metrics row with it.
     */
    fun getTime(): Long
}

/** How long an event is kept before the clean-up drops it. */
class StoreConfig(val eventCleanUpAge: Long = 7L * 24 * 60 * 60 * 1000)

/**
 * SQLite store of the events waiting for upload (events, per transport context) and of the client
 * metrics (dropped-event counts and the time of the last metrics upload).
 */
class EventStore(
    context: Context,
    val clock: StoreClock = StoreClock { System.currentTimeMillis() },
    val config: StoreConfig = StoreConfig(),
    name: String? = "event_store.db"
) : SQLiteOpenHelper(context, name, null, 1), MetricsStore, StoreCleaner {

    // Runs once, when the database file is first created at schema version 1.
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, " +
                "priority INTEGER NOT NULL, extras TEXT)"
        )
        // Events point at their context row by id, so a context's backend, priority and extras are
        // stored once however many events share them.
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, transport_name TEXT NOT NULL, " +
                "timestamp_ms INTEGER NOT NULL, payload BLOB, " +
                "FOREIGN KEY (context_id) REFERENCES transport_contexts(_id) ON DELETE CASCADE)"
        )
        // The composite key allows one row per source and reason, which recordDropped relies on to
        // add to an existing count.
        db.execSQL(
            "CREATE TABLE log_event_dropped (log_source VARCHAR(45) NOT NULL, reason INTEGER NOT NULL, " +
                "events_dropped_count BIGINT NOT NULL, PRIMARY KEY(log_source, reason))"
        )
        // The state table gets exactly one row at creation, holding the creation time as the start
        // of the first metrics window.
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms BIGINT PRIMARY KEY)")
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf<Any>(clock.getTime()))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // Every operation goes through this; SQLiteOpenHelper opens or creates the database on first
    // use and reuses that connection afterwards.
    fun getDatabase(): SQLiteDatabase = writableDatabase

    /** Stores one event of [transportName] for [transportContext], stamped with the clock; returns its row id. */
    fun persist(transportContext: TransportContext, transportName: String, payload: ByteArray): Long {
        val db = getDatabase()
        // The context lookup or insert and the event insert commit together, so an event row never
        // refers to a context row that was rolled back.
        db.beginTransaction()
        try {
            val values = ContentValues()
            values.put("context_id", contextId(db, transportContext))
            values.put("transport_name", transportName)
            values.put("timestamp_ms", clock.getTime())
            values.put("payload", payload)
            // insert returns -1 instead of throwing when the row is rejected, and persist passes
            // that value on as the id.
            val id = db.insert("events", null, values)
            // Without this mark, endTransaction rolls back, which is what happens when the context
            // step or the insert throws.
            db.setTransactionSuccessful()
            return id
        } finally {
            db.endTransaction()
        }
    }

    private fun contextId(db: SQLiteDatabase, transportContext: TransportContext): Long {
        // Contexts are matched on the stored priority number, not the enum, so PriorityMapping
        // must keep giving each priority the same value.
        val priority = PriorityMapping.toValue(transportContext.priority)
        val extras = transportContext.extras?.let { Base64.encodeToString(it, 0) }
        // Looks up an existing context row by backend name, priority and extras; only the first
        // matching row's id is read.
        val id = withCursor(
            db.rawQuery(
                "SELECT _id FROM transport_contexts WHERE backend_name = ? AND priority = ? AND IFNULL(extras, '') = ?",
                arrayOf(transportContext.backendName, priority.toString(), extras ?: "")
            ),
            StoreFunction<Cursor, Long?> { if (it.moveToNext()) it.getLong(0) else null }
        )
        // On a miss, a new context row is inserted and its new row id is returned.
        if (id != null) return id
        val values = ContentValues()
        values.put("backend_name", transportContext.backendName)
        values.put("priority", priority)
        values.put("extras", extras)
        return db.insert("transport_contexts", null, values)
    }

    /** Adds [count] events of [transportName] dropped for [reason] to the metrics. */
    fun recordDropped(count: Int, reason: DropReason, transportName: String) {
        // The update adds to an existing count, and a fresh row is inserted only when no row was
        // touched. For example, recording 3 and then 2 drops for the same source and reason leaves
        // one row holding 5.
        val db = getDatabase()
        val update = db.compileStatement(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?"
        )
        update.bindLong(1, count.toLong())
        update.bindString(2, transportName)
        update.bindLong(3, reason.number.toLong())
        if (update.executeUpdateDelete() == 0) {
            val values = ContentValues()
            values.put("log_source", transportName)
            values.put("reason", reason.number)
            values.put("events_dropped_count", count.toLong())
            db.insert("log_event_dropped", null, values)
        }
    }

    /** Start of the current metrics window. */
    fun lastMetricsUploadMs(): Long = withCursor(
        getDatabase().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", arrayOf<String>()),
        StoreFunction<Cursor, Long> { if (it.moveToNext()) it.getLong(0) else 0L }
    )

    companion object {
        /** Runs [function] on [cursor] and closes the cursor, even when the function throws. */
        fun <T> withCursor(cursor: Cursor, function: StoreFunction<in Cursor, T>): T {
            // Because the cursor is closed here, callers such as contextId and lastMetricsUploadMs
            // must not use or close it again after this returns.
            try {
                return function.apply(cursor)
            } finally {
                cursor.close()
            }
        }
    }
}
