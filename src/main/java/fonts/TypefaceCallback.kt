package fonts

import android.graphics.Typeface

/** Receives a font once it has been loaded. */
interface TypefaceCallback {
    fun onTypefaceLoaded(typeface: Typeface)
}
