/*
 * Resolves the app's launch intent as a launcher would, builds the activity it names, and prints
 * that activity's screen text. The test passes only if every label in MainActivity.TABS appears on
 * the screen.
 */
package dev.lanneren

import android.app.Activity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as a launcher does (the README's start command) and prints the screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        val screen = Robolectric.buildActivity(cls, launch).setup().get()
        val text = screenText(screen.window.decorView)
        println("---- ${cls.simpleName} shows ----\n$text\n----")
        for (tab in MainActivity.TABS) assertTrue(tab, text.contains(tab))
    }
}
