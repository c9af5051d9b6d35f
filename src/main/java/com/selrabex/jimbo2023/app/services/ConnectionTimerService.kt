/*
 * Counts connection time in whole seconds on a background Timer and reports every tick. Each start
 * takes its starting count from TIME_EXTRA and replaces any running task. Each tick stores the new
 * count in AppPreferences.CONNECTION_TIMER and broadcasts it under TIMER_UPDATED. onDestroy
 * cancels the whole Timer.
 */
package com.selrabex.jimbo2023.app.services

import prefs.AppPreferences

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import java.util.Timer
import java.util.TimerTask

class ConnectionTimerService : Service() {
    companion object {
        const val TIMER_UPDATED = "vpn.livevpn.vpnable.gem.timerUpdated"
        const val TIME_EXTRA = "vpn.livevpn.vpnable.gem.timeExtra"
    }

    private val timer = Timer()
    private var task: TimerTask? = null

    inner class TimeTask(private var time: Int) : TimerTask() {
        override fun run() {
            val intent = Intent(TIMER_UPDATED)
            // The count is raised before it is sent, so a start with TIME_EXTRA 5 broadcasts 6
            // first. That first tick comes at once because the initial delay is 0.
            time++
            intent.putExtra(TIME_EXTRA, time)
            AppPreferences.CONNECTION_TIMER.int = time
            Log.d("timer", "ConnectionTimerService onStartCommand")
            sendBroadcast(intent)
        }
    }

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val time = intent.getIntExtra(TIME_EXTRA, 0)
        // A start while running replaces the counting task, so one task ticks at a time.
        task?.cancel()
        task = TimeTask(time).also { timer.scheduleAtFixedRate(it, 0, 1000) }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // counting only resumes through a new explicit start.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
