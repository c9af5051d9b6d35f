package recycle

/** A pool that takes back bitmaps for reuse. */
interface BitmapRecycler
