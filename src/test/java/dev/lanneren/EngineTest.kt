/*
 * Runs macros end to end through Runner and checks what Store recorded, together with the system
 * services that the actions touched. Each test builds a macro with the macro helper and runs it
 * with runAndWait, which returns once the run finishes or parks. A parked run is then resumed or
 * stopped by a broadcast to WaitReceiver, and idleUntil polls until the log entry appears. setUp
 * calls freshStore before each test, so the caches and settings from earlier tests are gone.
 */
package dev.lanneren

import android.content.ClipboardManager
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /**
     * A getter rather than a stored value, so each access returns the application of the test now
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = freshStore()

    @Test fun macroOfSeveralActionsRunsInOrderAndIsLogged() {
        // The placeholders are filled only in what the actions produce. The log lines keep the raw
        // "{macro}" and "{tag}" text, while the clipboard gets "tag 04AB" from the tag id and the
        // journal note gets "by Home" from the macro name.
        val m = macro("Home", "TOAST" to mapOf("text" to "Hi {macro}"), "CLIPBOARD" to mapOf("text" to "tag {tag}"),
            "WAIT" to mapOf("seconds" to "0.05"), "LOG_ENTRY" to mapOf("label" to "Came home", "note" to "by {macro}"))
        Store.saveMacro(m)
        // The source and tag id given here are what the log entry and the {tag} placeholder later
        // show.
        runAndWait(m, "NFC tag", "04AB")
        val entry = Store.log().single()
        assertTrue(entry.ok)
        assertEquals("NFC tag", entry.source)
        // Each line is "OK: " plus the action's summary. The 0.05 s wait ends inside the run, so
        // the run finishes and logs without parking.
        assertEquals(listOf("OK: Show \"Hi {macro}\"", "OK: Copy \"tag {tag}\"", "OK: Wait 0.05 s", "OK: Journal: Came home"), entry.lines)
        assertEquals("tag 04AB", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("by Home", Store.journal().single().note)
        // The run also stamps the macro's last-run time, which starts out not greater than zero.
        assertTrue(Store.lastRun(m.id) > 0)
    }

    @Test fun longWaitParksAndTheWakeAlarmFinishesIt() {
        // A 600 s wait parks the run, so runAndWait returns with only the first action done.
        val m = macro("Later", "LOG_ENTRY" to mapOf("label" to "before"), "WAIT" to mapOf("seconds" to "600"),
            "LOG_ENTRY" to mapOf("label" to "after"))
        Store.saveMacro(m)
        runAndWait(m)
        val parked = Store.parked().single()
        // A parked run has no log entry yet; it gets one only when it finishes or is stopped.
        assertTrue(Store.log().isEmpty())
        assertEquals(listOf("before"), Store.journal().map { it.label })
        val alarm = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)!!).nextScheduledAlarm!!
        // The alarm may be set up to a second earlier than the stored wake time, so the check
        // allows 1000 ms of slack.
        assertTrue(alarm.triggerAtTime >= parked.wakeAt - 1000)
        // setClass makes the broadcast explicit, so it reaches WaitReceiver. The run resumes off
        // the main thread, which is why the test polls the log afterwards.
        app.sendBroadcast(Intent(Waits.ACTION_WAKE).setClass(app, WaitReceiver::class.java)
            .setData(Uri.parse("lanneren://wait/${parked.id}")))
        idleUntil { Store.log().isNotEmpty() }
        assertTrue(Store.parked().isEmpty())
        // The journal lists the newest entry first, so the entry written after the resume comes
        // before the one written before the park.
        assertEquals(listOf("after", "before"), Store.journal().map { it.label })
        assertTrue(Store.log().single().ok)
    }

    @Test fun stopActionCancelsAParkedRun() {
        // The macro is not saved, but the run still parks on the 120 s wait and can be stopped by
        // its parked id.
        val m = macro("Later", "WAIT" to mapOf("seconds" to "120"), "TOAST" to mapOf("text" to "x"))
        runAndWait(m)
        val id = Store.parked().single().id
        app.sendBroadcast(Intent(Waits.ACTION_STOP).setClass(app, WaitReceiver::class.java).setData(Uri.parse("lanneren://wait/$id")))
        idleUntil { Store.log().isNotEmpty() }
        assertTrue(Store.parked().isEmpty())
        // A stopped run is logged as failed, and its last line says that it stopped early.
        assertFalse(Store.log().single().ok)
        assertEquals("Stopped before it finished", Store.log().single().lines.last())
    }

    @Test fun backupRoundTripRestoresMacrosSettingsAndJournal() {
        val m = macro("Gym", "TOAST" to mapOf("text" to "go"))
        Store.saveMacro(m)
        // 42 is only a marker value, to show that settings survive the round trip.
        Store.saveSettings(Store.settings().apply { signalTimeoutSec = 42 })
        Store.addJournal(JournalEntry(5, "Fed cat", "", "Gym"))
        val text = Store.exportJson()
        // Everything is wiped first, so whatever is found afterwards can only have come from the
        // exported text.
        Store.replaceAll(emptyList(), AppSettings(), emptyList())
        val (macros, settings) = Store.parseBackup(text)
        Store.replaceAll(macros, settings, Store.parseBackupJournal(text))
        assertEquals(listOf("Gym"), Store.macros().map { it.name })
        assertEquals("go", Store.macros().single().actions.single().params["text"])
        assertEquals(42, Store.settings().signalTimeoutSec)
        assertEquals("Fed cat", Store.journal().single().label)
        // Text that carries the backup format marker but no journal gives null, not an empty list.
        assertNull(Store.parseBackupJournal("{\"format\":\"lanneren-backup\"}"))
    }

    @Test fun torchTogglesThroughTheCameraAndDirectionsOpenTheParsedPlace() {
        // Gives the shadow camera "0" a flash unit, so the torch action has a camera to switch.
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        val camera = app.getSystemService(CameraManager::class.java)!!
        shadowOf(camera).addCamera("0", cc)
        // A settle time of zero keeps the directions action from pausing before it opens the maps
        // app.
        Store.saveSettings(Store.settings().apply { launchSettleMs = 0 })
        // The place text is trimmed and parsed as latitude and longitude, so " 52.52 , 13.405 "
        // becomes 52.520000 and 13.405000 in the geo URI below.
        val m = macro("Out", "TORCH" to mapOf("mode" to "toggle"), "DIRECTIONS" to mapOf("place" to " 52.52 , 13.405 ", "app" to "any"))
        runAndWait(m)
        assertTrue(shadowOf(camera).getTorchMode("0"))
        assertEquals(Uri.parse("geo:52.520000,13.405000?q=52.520000,13.405000"), shadowOf(app).nextStartedActivity.data)
        // A second toggle reads the torch as on and turns it off.
        runAndWait(macro("Off", "TORCH" to mapOf("mode" to "toggle")))
        assertFalse(shadowOf(camera).getTorchMode("0"))
        // Both runs must be logged as successful.
        assertTrue(Store.log().all { it.ok })
    }
}
