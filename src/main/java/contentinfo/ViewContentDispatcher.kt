package contentinfo

import android.view.View
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat

object ViewContentDispatcher {
    /** Hands the content to the view's receiver; returns the part it did not consume (null: all taken). */
    fun dispatchContent(view: View, payload: ContentInfoCompat): ContentInfoCompat? =
        ViewCompat.performReceiveContent(view, payload)
}
