// Stand-in for Google Mobile Ads' MediaView: the view that holds a native ad's media.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var heldMediaContent: MediaContent? = null
    val mediaContent: MediaContent? get() = heldMediaContent

    fun setMediaContent(content: MediaContent?) {
        heldMediaContent = content
    }
}
