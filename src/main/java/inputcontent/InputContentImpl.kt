/*
 * Wraps a platform InputContentInfo and forwards each call to it; unwrap returns the wrapped
 * object itself.
 */
package inputcontent

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

/** [input.InputContent]'s form over the platform InputContentInfo (API 25+). */
class InputContentImpl(private val info: InputContentInfo) {
    fun requestPermission() = info.requestPermission()

    fun unwrap(): Any = info

    fun getDescription(): ClipDescription = info.description

    fun getContentUri(): Uri = info.contentUri

    /**
     * Null when the input method gave no link.
     */
    fun getLinkUri(): Uri? = info.linkUri
}
