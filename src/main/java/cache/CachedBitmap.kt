package cache

/** A bitmap held by a [BitmapMemoryCache]. */
interface CachedBitmap
