/*
 * A button that applies the shared regular typeface at construction, whether it is inflated from
 * XML or built in code.
 */
package com.selrabex.jimbo2023.app.ui.cv

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** A button in the app's regular font. */
class ButtonRegular @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle,
) : AppCompatButton(context, attrs, defStyleAttr) {
    /**
     * AppFonts caches the Typeface, so every instance reuses one object.
     */
    init {
        setTypeface(AppFonts.get(context, AppFonts.REGULAR), Typeface.NORMAL)
    }
}
