package scheduling

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import android.util.Base64
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import encoding.PriorityMapping
import runtime.TransportContext
import java.util.Objects

/** Schedules the upload of a transport context's events as a JobScheduler job (one job per context). */
class JobInfoScheduler(private val context: Context) {
    fun schedule(transportContext: TransportContext, attemptNumber: Int, force: Boolean) {
        val jobScheduler = context.getSystemService(JobScheduler::class.java)
        val jobId = Objects.hash(context.packageName, transportContext)
        // A job of this context already pending for this attempt or a later one is kept unless forced.
        if (!force && jobScheduler.allPendingJobs.any { it.id == jobId && it.extras.getInt("attemptNumber") >= attemptNumber }) return
        val extras = PersistableBundle()
        extras.putInt("attemptNumber", attemptNumber)
        extras.putString("backendName", transportContext.backendName)
        extras.putInt("priority", PriorityMapping.toValue(transportContext.priority))
        transportContext.extras?.let { extras.putString("extras", Base64.encodeToString(it, 0)) }
        // Retries back off: 30 s, then doubled for each further attempt.
        val delayMs = 30_000L shl (attemptNumber - 1).coerceIn(0, 10)
        jobScheduler.schedule(
            JobInfo.Builder(jobId, ComponentName(context, JobInfoSchedulerService::class.java))
                .setMinimumLatency(delayMs)
                .setExtras(extras)
                .build()
        )
    }
}
