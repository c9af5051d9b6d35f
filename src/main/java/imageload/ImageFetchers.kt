package imageload

import android.content.Context
import coil.Coil
import coil.ImageLoader

/** The app's shared image loader (Coil). */
object ImageFetchers {
    @JvmStatic
    fun get(context: Context): ImageLoader = Coil.imageLoader(context)
}
