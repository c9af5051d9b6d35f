/*
 * Collects the clip, source, link URI and extras in mutable fields, and build passes them to
 * ContentInfoCompat.Builder.
 */
package contentinfo

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import androidx.core.view.ContentInfoCompat

/** Builder filled field by field, for releases before S. */
class LegacyContentPayloadBuilder : ContentPayloadBuilder {
    /**
     * Must be set before build, which throws NullPointerException through !! while it is null.
     * source defaults to 0.
     */
    var clip: ClipData? = null
    var source = 0
    private var linkUri: Uri? = null
    private var extras: Bundle? = null

    override fun setLinkUri(uri: Uri?) {
        linkUri = uri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    override fun build(): ContentInfoCompat =
        ContentInfoCompat.Builder(clip!!, source).setLinkUri(linkUri).setExtras(extras).build()
}
