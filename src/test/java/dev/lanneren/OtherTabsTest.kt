/*
 * Covers the Journal, Log and Settings tabs of MainActivity. tap switches tabs and presses
 * buttons, document answers the file picker with a URI that the test has backed with a byte
 * stream, and shown reads the screen text back. The tests check the journal list and CSV export,
 * clearing the run log, saving settings, and a backup export and import, including the rejection
 * of a file that is not a backup.
 */
package dev.lanneren

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OtherTabsTest {
    /**
     * Lazy, so the activity is built on first use inside a test, after setUp has run freshStore.
     */
    private val screen = lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val main get() = screen.value.get()
    private val shown get() = screenText(main.window.decorView)

    @Before fun setUp() = freshStore()

    /** Taps [button], then answers the document picker it opens with [uri]. */
    private fun document(button: String, uri: Uri): Intent {
        tap(main, button)
        // Takes the picker request that the button started, then delivers the chosen URI back to
        // the activity as an OK result.
        val asked = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        idleUntil { true }
        // Returns the request, so the caller can check which picker was asked for.
        return asked.intent
    }

    @Test fun aJournalRunShowsOnTheJournalTabAndInTheCsv() {
        runAndWait(macro("Pills", "LOG_ENTRY" to mapOf("label" to "Took pills", "note" to "morning")))
        tap(main, "Journal")
        assertTrue(shown.contains("Took pills"))
        // The tab shows how many entries a label has; one run gives "1 times".
        assertTrue(shown.contains("1 times"))
        val csv = ByteArrayOutputStream()
        val uri = Uri.parse("content://docs/journal.csv")
        // Whatever the activity writes to this URI lands in the csv buffer.
        shadowOf(main.contentResolver).registerOutputStream(uri, csv)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, document("Export CSV", uri).action)
        assertTrue(csv.toString().lines()[1].endsWith("\"Took pills\",\"morning\",\"Pills\""))
    }

    @Test fun aRunShowsOnTheLogTabUntilCleared() {
        // No macro has the id "gone", so the run fails with the missing-macro message.
        runAndWait(macro("Broken", "RUN_MACRO" to mapOf("macro" to "gone")))
        tap(main, "Log")
        assertTrue(shown.contains("Broken · Failed"))
        assertTrue(shown.contains("That macro no longer exists"))
        // Clear empties the stored log, and the tab then shows its empty text.
        tap(main, "Clear")
        assertTrue(Store.log().isEmpty())
        assertTrue(shown.contains("No runs yet."))
    }

    @Test fun aChangedSettingIsSavedAndKept() {
        tap(main, "Settings")
        (viewWithText(main.window.decorView, "Toast on success") as CheckBox).isChecked = true
        // On the Settings tab the first field is the one that holds the Signal package name.
        edits(main.window.decorView)[0].setText("org.example.signal")
        tap(main, "Save settings")
        // Dropping the caches forces the next reads to load what Save settings stored.
        freshStore()
        assertTrue(Store.settings().toastOnSuccess)
        assertEquals("org.example.signal", Store.settings().signalPackage)
        // This setting is never touched here, and it stays true through the save and the reload.
        assertTrue(Store.settings().ignoreTagsWhileOpen)
    }

    @Test fun exportThenImportRestoresTheMacros() {
        Store.saveMacro(macro("Kept", "TOAST" to mapOf("text" to "hi")))
        tap(main, "Settings")
        val file = ByteArrayOutputStream()
        val out = Uri.parse("content://docs/backup.json")
        shadowOf(main.contentResolver).registerOutputStream(out, file)
        document("Export", out)
        // The macro is deleted, so only the import can bring it back.
        Store.deleteMacro(Store.macros().single().id)
        val back = Uri.parse("content://docs/in.json")
        // Feeds the exported bytes back in as the file to import.
        shadowOf(main.contentResolver).registerInputStream(back, file.toByteArray().inputStream())
        document("Import", back)
        assertEquals("Kept", Store.macros().single().name)
        assertEquals("hi", Store.macros().single().actions.single().params["text"])

        val other = Uri.parse("content://docs/other.json")
        // Valid JSON without the backup format marker is refused.
        shadowOf(main.contentResolver).registerInputStream(other, "{\"macros\":[]}".byteInputStream())
        document("Import", other)
        // The toast can appear only after the import work finishes, so the test polls for it.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Not a LanneRen backup file" }
        // A refused import leaves the stored macros as they were.
        assertFalse(Store.macros().isEmpty())
    }
}
