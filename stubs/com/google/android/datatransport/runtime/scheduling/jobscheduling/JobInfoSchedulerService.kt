// Stand-in for Google datatransport's JobInfoSchedulerService: the job that uploads one transport
// context's events. No datatransport backend is served here, so a started job finishes at once
// (MainDeferredTask kind 6 on the main thread) without rescheduling.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import app.home.MainDeferredTask

class JobInfoSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Handler(Looper.getMainLooper()).post(MainDeferredTask(6, this, params))
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
