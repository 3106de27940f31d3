package com.valsafen.android.internal.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Keeps the last resumed Activity of the application. It exists once init has been called with an
 * Activity, which counts as the last resumed one until another resumes.
 */
class ActivityTracker private constructor(activity: Activity) : Application.ActivityLifecycleCallbacks {

    var lastResumedActivity: Activity? = activity
        private set

    init {
        activity.application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        lastResumedActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (lastResumedActivity === activity) {
            lastResumedActivity = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        private var instance: ActivityTracker? = null

        @JvmStatic
        fun getInstance(): ActivityTracker? = instance

        @JvmStatic
        @Synchronized
        fun init(activity: Activity) {
            if (instance == null) {
                instance = ActivityTracker(activity)
            }
        }
    }
}
