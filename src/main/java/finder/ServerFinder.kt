package finder

import app.home.ServerDelay
import app.home.TestServersCoroutine
import com.selrabex.jimbo2023.app.ui.home.MainViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The auto-connect server search: every cached server is tested through V2RayTestService, the
 * results come back through MainViewModel.mMsgReceiver into delays.
 */
object ServerFinder {
    const val SEARCH_TIMEOUT_MS = 15_000L
    val delays = CopyOnWriteArrayList<ServerDelay>()
    var searchJob: Job? = null

    /** Stops the running search, if any, and drops its results. */
    fun cancelSearch() {
        searchJob?.cancel()
        searchJob = null
        delays.clear()
    }

    /**
     * Tests the servers and waits until each answered, the timeout passed or isCancelled says so.
     * Returns the server with the smallest positive delay, or null.
     */
    suspend fun search(viewModel: MainViewModel, isCancelled: () -> Boolean): ServerDelay? = coroutineScope {
        searchJob = coroutineContext[Job]
        delays.clear()
        val servers = viewModel.serversCache.toMutableList()
        TestServersCoroutine(servers, viewModel).testServers()
        var waited = 0L
        while (delays.size < servers.size && waited < SEARCH_TIMEOUT_MS && !isCancelled()) {
            delay(200)
            waited += 200
        }
        if (isCancelled()) null else delays.filter { it.testDelayMillis > 0 }.minByOrNull { it.testDelayMillis }
    }
}
