package com.valsafen.android.internal.util

import android.os.Handler
import android.os.Looper

object ThreadHelper {

    @JvmStatic
    fun createMainThreadUtil(): ThreadUtil = ThreadUtil(Looper.getMainLooper())

    /**
     * Runs work on the thread of one looper.
     */
    class ThreadUtil(private val looper: Looper) {

        private val handler = Handler(looper)

        /**
         * Runs at once when called on the looper's thread, otherwise posts.
         */
        fun runOrPost(runnable: Runnable) {
            if (Looper.myLooper() == looper) {
                runnable.run()
            } else {
                handler.post(runnable)
            }
        }

        fun postDelayed(runnable: Runnable, delayMillis: Long) {
            handler.postDelayed(runnable, delayMillis)
        }
    }
}
