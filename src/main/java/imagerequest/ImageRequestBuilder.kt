package imagerequest

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.request.ImageRequest

/** Collects an image request (source, target view, placeholder, listener) and builds it for Coil. */
class ImageRequestBuilder(private val context: Context) {
    var data: Any? = null
    var placeholderResId: Int = 0
    var placeholderDrawable: Drawable? = null
    var listener: ImageRequest.Listener? = null
    private var targetView: ImageView? = null

    fun target(view: ImageView): ImageRequestBuilder {
        targetView = view
        return this
    }

    fun build(): ImageRequest {
        val builder = ImageRequest.Builder(context).data(data).listener(listener)
        targetView?.let { builder.target(it) }
        if (placeholderDrawable != null) builder.placeholder(placeholderDrawable)
        else if (placeholderResId != 0) builder.placeholder(placeholderResId)
        return builder.build()
    }
}
