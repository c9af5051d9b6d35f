/*
 * Each setter forwards straight to a platform ContentInfo.Builder made from the clip and source,
 * and build wraps the platform result in ContentInfoCompat.
 */
package platform

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import androidx.core.view.ContentInfoCompat
import contentinfo.ContentPayloadBuilder

/** Builder over the platform ContentInfo.Builder (API 31+). */
class PlatformContentPayloadBuilder(clip: ClipData, source: Int) : ContentPayloadBuilder {
    private val builder = ContentInfo.Builder(clip, source)

    override fun setLinkUri(uri: Uri?) {
        builder.setLinkUri(uri)
    }

    override fun setExtras(extras: Bundle?) {
        builder.setExtras(extras)
    }

    /**
     * Each call builds a fresh platform ContentInfo from the builder's current state.
     */
    override fun build(): ContentInfoCompat = ContentInfoCompat.toContentInfoCompat(builder.build())
}
