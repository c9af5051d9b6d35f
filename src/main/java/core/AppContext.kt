package core

import android.content.Context

/**
 * Holds the application context for code that has no Context of its own. App sets it when the
 * process starts.
 */
object AppContext {
    private lateinit var context: Context

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun get(): Context = context

    @JvmStatic
    fun getContext(): Context = context

    @JvmStatic
    fun getInstance(): Context = context
}
