/*
 * A text view that applies the shared regular typeface at construction, whether inflated or built
 * in code.
 */
package com.selrabex.jimbo2023.app.ui.cv

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text view in the app's regular font. */
class TextViewRegular @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {
    /**
     * AppFonts caches the Typeface, so every instance shares one object.
     */
    init {
        setTypeface(AppFonts.get(context, AppFonts.REGULAR), Typeface.NORMAL)
    }
}
