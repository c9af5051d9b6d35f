// Stand-in for Firebase Crashlytics' SessionReportingCoordinator: keeps the reports whose sending succeeded.
package com.google.firebase.crashlytics.internal.common

import com.google.android.gms.tasks.Task
import java.util.concurrent.CopyOnWriteArrayList

class SessionReportingCoordinator {
    val sentReports = CopyOnWriteArrayList<Any?>()

    companion object {
        /** Send completion: true (and the report kept as sent) when the task succeeded. */
        fun b(coordinator: SessionReportingCoordinator, task: Task<Any?>): Boolean {
            if (!task.isSuccessful) return false
            coordinator.sentReports.add(task.result)
            return true
        }
    }
}
