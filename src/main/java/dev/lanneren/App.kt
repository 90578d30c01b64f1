/*
 * At process start, initialises Store, then calls Waits.rescheduleAll.
 */
package dev.lanneren

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        Waits.rescheduleAll(this)
    }
}
