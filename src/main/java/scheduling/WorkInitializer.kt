package scheduling

import persistence.StoreCleaner

/** At start-up, schedules the upload of every transport context that still has stored events. */
class WorkInitializer(val store: StoreCleaner, val scheduler: JobInfoScheduler)
