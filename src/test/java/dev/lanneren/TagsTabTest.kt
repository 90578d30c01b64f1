/*
 * Tests the Tags tab's reader mode with StandInTag objects. Each action is chosen and answered
 * first, and each hold then dispatches the tag to the adapter and returns the screen text. Writing
 * text and then reading it back, writing a trigger that later runs its macro, erasing, and locking
 * are checked both on screen and in the tag's stored message.
 */
package dev.lanneren

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import dev.lanneren.standin.StandInTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class TagsTabTest {
    /**
     * Lazy, so the activity is built only after setUp has reset Store and turned the NFC hardware
     * on.
     */
    private val screen = lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val main get() = screen.value.get()

    @Before fun setUp() {
        freshStore()
        // The shadow adapter and the package feature both need NFC present, or the tab cannot use
        // the reader.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // Every test starts on the Tags tab.
        tap(main, "Tags")
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Fills the open dialog's fields and presses its first button. */
    private fun answer(vararg values: String) {
        val d = dialog()
        // Fields are filled in view order, one value each. Fields without a value stay empty, so
        // answer() with no values just confirms.
        edits(d.window!!.decorView).zip(values).forEach { (e, v) -> e.setText(v) }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { true }
    }

    /** Holds [tag] to the phone in reader mode and gives back what the tab shows. */
    private fun hold(tag: StandInTag): String {
        // Delivers the tag to the reader-mode callback, as a real touch would.
        shadowOf(NfcAdapter.getDefaultAdapter(main)).dispatchTagDiscovered(tag.tag())
        idleUntil { true }
        return screenText(main.window.decorView)
    }

    @Test fun writeTextThenInspectShowsIt() {
        val tag = StandInTag(byteArrayOf(4, 1, 2, 3))
        tap(main, "Text")
        answer("Spare key in the shed")
        // The first hold carries out the pending write; the second reads the tag back.
        assertTrue(hold(tag).contains("Written:"))
        val shown = hold(tag)
        assertTrue(shown, shown.contains("Spare key in the shed"))
        // The uid bytes 4, 1, 2, 3 appear as colon-separated hex, "04:01:02:03".
        assertTrue(shown.contains("04:01:02:03"))
    }

    @Test fun writtenTriggerRunsItsMacro() {
        val m = macro("Bedtime", "CLIPBOARD" to mapOf("text" to "night"))
        Store.saveMacro(m)
        // An unformatted tag must be formatted before the write, which the result text reports.
        val tag = StandInTag(byteArrayOf(4, 2, 2, 3), formatted = false)
        tap(main, "Write a trigger")
        // Item 0 picks the only saved macro, "Bedtime".
        shadowOf(dialog()).clickOnItem(0)
        answer()
        assertTrue(hold(tag).contains("Formatted and written"))
        // Holding the tag again reads the trigger back and names its macro.
        assertTrue(hold(tag).contains("Bedtime"))
        screen.value.pause().stop() // the user leaves LanneRen, then touches the tag
        // touch resolves the activity from the manifest, so the run starts with the tab's screen
        // in the background.
        touch(tag)
        idleUntil { Store.log().isNotEmpty() }
        assertEquals("Bedtime", Store.log().single().name)
    }

    @Test fun eraseLeavesOneEmptyRecord() {
        // The tag starts out holding one text record, "old".
        val tag = StandInTag(byteArrayOf(4, 3, 2, 3), NdefMessage(NfcTools.textRecord("old")))
        tap(main, "Erase")
        assertTrue(hold(tag).contains("Erased."))
        // Erasing leaves a single record of type TNF_EMPTY, not an empty message.
        assertEquals(NdefRecord.TNF_EMPTY, tag.message!!.records.single().tnf)
    }

    @Test fun lockedTagRefusesTheNextWrite() {
        val tag = StandInTag(byteArrayOf(4, 4, 2, 3), NdefMessage(NfcTools.textRecord("keep")))
        tap(main, "Lock")
        // The lock dialog has no fields, so answering only confirms it.
        answer()
        assertTrue(hold(tag).contains("Locked permanently."))
        // The next write, a link, is attempted on the locked tag.
        tap(main, "Link")
        answer("https://example.org")
        assertTrue(hold(tag).contains("This tag is locked (read-only)."))
        // The tag still holds "keep": the text between the first two quotes of the record's
        // description.
        assertEquals("keep", NfcTools.describeRecord(tag.message!!.records.single()).substringAfter("\"").substringBefore("\""))
    }
}
