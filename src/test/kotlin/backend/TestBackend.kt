package backend

import java.io.File
import java.nio.file.Files

/**
 * Starts the backend stand-in on this machine and points the app at it, with the user agent that the
 * Android runtime would set. With [edit], it serves a copy of [dataDir] that [edit] has changed.
 */
fun startTestBackend(dataDir: File = File("stubs/backend/data"), edit: ((File) -> Unit)? = null): BackendServer {
    val served = if (edit == null) dataDir else Files.createTempDirectory("backend").toFile().also { dataDir.copyRecursively(it); edit(it) }
    System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)")
    return BackendServer(served).also { System.setProperty("backend.url", it.start()) }
}
