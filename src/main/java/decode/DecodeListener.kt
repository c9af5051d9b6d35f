/*
 * Callback that receives a decoded bitmap together with a BitmapRecycler.
 */
package decode

import android.graphics.Bitmap
import recycle.BitmapRecycler

interface DecodeListener {
    fun onDecodeComplete(pool: BitmapRecycler, bitmap: Bitmap)
}
