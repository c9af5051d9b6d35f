/*
 * Provides one object that can be passed wherever any of the listed callback, cache, DNS or
 * factory interfaces is expected. Most methods ignore their arguments and either do nothing or
 * return a fixed result. lookup, queryFrom, isPatternSequence and construct actually use their
 * input or kind.
 */
package app.util

import android.graphics.Bitmap
import cache.BitmapMemoryCache
import cache.CacheKey
import cache.CachedBitmap
import consumer.ValueConsumer
import decode.DecodeListener
import factory.InstanceFactory
import keys.KeyUpdater
import okhttp3.Dns
import predicate.ValuePredicate
import recycle.BitmapRecycler
import supplier.ObjectSupplier
import text.StyledText
import time.TimeAccessor
import time.TimeQuery
import java.net.Inet4Address
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentSkipListMap

// Shared no-op implementation of several callbacks; kind selects what construct() and toString() return
class NoopHandler(val kind: Int) : KeyUpdater, InstanceFactory, DecodeListener, Dns, ValueConsumer, ValuePredicate, TimeQuery, BitmapMemoryCache, ObjectSupplier {

    override fun trimMemory(value: Int) {
    }
    override fun accept(o: Any)
    {}
    override fun reset() {
    }

    /**
     * Each call returns a new empty ArrayList, whatever the kind.
     */
    override fun create(): Any?
    {
        return ArrayList<Any>()
    }

    /**
     * Always a miss, because set discards its entries.
     */
    override fun get(key: CacheKey): CachedBitmap? {
        return null
    }

    override fun update(bs: ByteArray, o: Any, digest: MessageDigest)
    {}

    override fun queryFrom(op:  TimeAccessor): Any?
    {
        // The accessor receives this object, and its result is returned unchanged.
        return op.query(this)
    }

    override fun set(
        key: CacheKey,
        bitmap: Bitmap,
        map: Map<*, *>?,
        value: Int
    ) {}

    override fun onDecodeComplete(pool: BitmapRecycler, bitmap: Bitmap) {
    }

    /**
     * True only for StyledText instances. A String is never one, so it gives false.
     */
    fun isPatternSequence(sequence: CharSequence): Boolean {
        return (sequence is StyledText)
    }

    override fun lookup(hostname: String): List<InetAddress> {
        // Resolves through the system DNS and keeps only IPv4 addresses, so a host with only IPv6
        // records yields an empty list. Errors from Dns.SYSTEM are not caught.
        return Dns.SYSTEM.lookup(hostname).filterIsInstance<Inet4Address>()
    }

    override fun construct(): Any {
        // kind 15 yields a new sorted concurrent map, and any other kind yields a new
        // insertion-ordered set.
        return if (kind == 15) ConcurrentSkipListMap<Any, Any>() else LinkedHashSet<Any?>()
    }

    override fun test(o: Any): Boolean
    {return true}

    override fun toString(): String {
        return when(kind){
            // Only kind 11 gets a fixed name. Other kinds fall back to Object's default text.
            11 -> return "EmptyConsumer"
            else -> super.toString()
        }
    }
}
