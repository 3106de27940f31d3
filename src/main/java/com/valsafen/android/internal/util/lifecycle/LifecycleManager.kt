/*
 * Counts started activities through the callbacks it registers when built, and tells listeners
 * when that count leaves or returns to zero; isInBackground reads the same counter, so it stays
 * true until the first start arrives.
 */
package com.valsafen.android.internal.util.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Follows the started activities of the application: with none started the application is in the
 * background. Listeners hear each change.
 */
class LifecycleManager(application: Application) : Application.ActivityLifecycleCallbacks {

    private val listeners = CopyOnWriteArrayList<LifeCycleListener>()
    private var startedActivities = 0

    val isInBackground: Boolean
        get() = startedActivities == 0

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun addListener(listener: LifeCycleListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: LifeCycleListener) {
        listeners.remove(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        // The count is compared before it is incremented, so only the step from 0 to 1 signals
        // foreground; a second start (1 to 2) is silent.
        if (startedActivities++ == 0) {
            listeners.forEach { it.onEnterForeground() }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // A stop that arrives at zero, such as for an activity started before registration, is
        // ignored so the count never goes negative.
        if (startedActivities > 0 && --startedActivities == 0) {
            listeners.forEach { it.onEnterBackground() }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
