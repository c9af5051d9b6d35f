/*
 * Builds a Bundle from alternating string keys and values; bundleOf and of simply forward to
 * create.
 */
package util

import android.os.Bundle
import androidx.core.os.bundleOf as bundleOfPairs

/** Builds a Bundle from alternating keys and values: create("label", "x", "detail", "y"). */
object BundleUtil {
    @JvmStatic
    fun create(vararg keysAndValues: String?): Bundle {
        // An odd count throws IllegalArgumentException. A null key becomes an empty string, while
        // a null value is stored as null, so create(null, "x") maps "" to "x".
        require(keysAndValues.size % 2 == 0) { "keys and values must come in pairs" }
        val pairs = (keysAndValues.indices step 2).map { keysAndValues[it].orEmpty() to keysAndValues[it + 1] }
        return bundleOfPairs(*pairs.toTypedArray())
    }

    @JvmStatic
    fun bundleOf(vararg keysAndValues: String?): Bundle = create(*keysAndValues)

    @JvmStatic
    fun of(vararg keysAndValues: String?): Bundle = create(*keysAndValues)
}
