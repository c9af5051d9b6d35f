/*
 * Contract for an in-memory bitmap cache keyed by CacheKey, trimmable and resettable.
 */
package cache

import android.graphics.Bitmap

interface BitmapMemoryCache {
    fun get(key: CacheKey): CachedBitmap?
    fun set(key: CacheKey, bitmap: Bitmap, map: Map<*, *>?, value: Int)
    fun trimMemory(value: Int)
    fun reset()
}
