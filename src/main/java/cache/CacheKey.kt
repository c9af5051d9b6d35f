package cache

/** Identifies a bitmap in a [BitmapMemoryCache]. */
interface CacheKey
