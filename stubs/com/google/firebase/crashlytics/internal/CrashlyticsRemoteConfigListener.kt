// Stand-in for Firebase Crashlytics' Remote Config rollouts subscriber: keeps the rollouts it is told of.
package com.google.firebase.crashlytics.internal

class CrashlyticsRemoteConfigListener {
    @Volatile
    var rollouts: Set<String> = emptySet()
        private set

    fun onRolloutsStateChanged(rollouts: Set<String>) {
        this.rollouts = rollouts
    }
}
