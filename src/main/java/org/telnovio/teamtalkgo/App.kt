/*
 * Subclasses Application so onCreate runs once per process, calling super first and then
 * installing the crash handler.
 */
package org.telnovio.teamtalkgo

import android.app.Application

/**
 * Application entry point — runs once before any screen is created.
 *
 * Its one job here is to install the crash report handler ([CrashReport]).
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReport.install(this)
    }
}
