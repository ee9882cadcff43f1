package com.garvenor.android.vlcrstreamer

import android.app.Application
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

class VLCStreamerApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Ignore UndeliverableException messages
        RxJavaPlugins.setErrorHandler {
            // Once any handler is installed, RxJava stops crashing the app on errors it cannot
            // deliver, and only those are dropped here.
            if (it !is UndeliverableException) {
                // Pass any other error to the thread's uncaught exception handler
                Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), it)
            }
        }
    }
}
