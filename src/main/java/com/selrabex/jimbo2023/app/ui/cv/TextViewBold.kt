/*
 * A text view that applies the shared bold typeface at construction, whether inflated or built in
 * code.
 */
package com.selrabex.jimbo2023.app.ui.cv

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text view in the app's bold font. */
class TextViewBold @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {
    /**
     * NORMAL style keeps the font file's own weight; AppFonts caches the typeface for all
     * instances.
     */
    init {
        setTypeface(AppFonts.get(context, AppFonts.BOLD), Typeface.NORMAL)
    }
}
