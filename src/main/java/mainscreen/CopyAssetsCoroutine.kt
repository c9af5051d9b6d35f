package mainscreen

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import android.util.Log
import java.io.File
import kotlin.coroutines.Continuation

/**
 * Copies the files at the root of the app's assets into the given folder (the proxy core reads
 * them there). A file already copied with the same size is left alone.
 */
class CopyAssetsCoroutine(
    private val context: Context,
    private val path: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val assets = context.assets
        for (name in assets.list("").orEmpty()) {
            try {
                assets.open(name).use { input ->
                    val target = File(path, name)
                    if (target.exists() && target.length() == input.available().toLong()) return@use
                    target.parentFile?.mkdirs()
                    target.outputStream().use { input.copyTo(it) }
                }
            } catch (e: Exception) {
                // Folders among the assets cannot be opened as files; they are skipped.
                Log.w("CopyAssets", "skipped $name: ${e.message}")
            }
        }
    }
}
