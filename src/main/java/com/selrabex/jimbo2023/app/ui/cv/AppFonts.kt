package com.selrabex.jimbo2023.app.ui.cv

import android.content.Context
import android.graphics.Typeface

/** The app's fonts, read once from assets/fonts and shared by every text view. */
object AppFonts {
    const val REGULAR = "fonts/regular.ttf"
    const val BOLD = "fonts/bold.ttf"
    private val cache = HashMap<String, Typeface>()

    @JvmStatic
    fun get(context: Context, path: String): Typeface = synchronized(cache) {
        cache.getOrPut(path) { Typeface.createFromAsset(context.applicationContext.assets, path) }
    }
}
