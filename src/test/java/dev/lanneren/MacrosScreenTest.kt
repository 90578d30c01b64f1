/*
 * Drives EditorActivity and MainActivity through their views, as a user would. edits finds the
 * text fields, tap clicks a label or its clickable ancestor, and addAction picks a type from the
 * Add action dialog. The tests cover saving a macro with two actions, Run now, the required-field
 * check and the permission request surviving a rebuild of the screen, and the macro picker storing
 * an id that RUN_MACRO can run.
 */
package dev.lanneren

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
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

/**
 * Fields are collected depth first, so index 0 is the first field in view order. The tests rely on
 * that order to reach the name field or the open action form's field.
 */
fun edits(v: View): List<EditText> = when (v) {
    is EditText -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
    else -> emptyList()
}

fun tap(a: Activity, text: String) {
    // The match must be exact. The !! fails the test if no view shows the label.
    var v = viewWithText(a.window.decorView, text)!!
    // A label is often a plain TextView inside a clickable row, so the walk climbs to the nearest
    // ancestor that has a click listener.
    while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
    v.performClick()
    // With a condition that is already true, idleUntil skips its loop and idles the main looper
    // once.
    idleUntil { true }
}

/** Picks [type] from the editor's Add action list. */
fun addAction(a: Activity, type: String) {
    tap(a, "Add action")
    // The item's index is taken from the category lists flattened in order. This assumes the
    // dialog lists the types in that same order.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(Specs.categories.flatMap { it.second }.indexOf(type))
    idleUntil { true }
}

@RunWith(RobolectricTestRunner::class)
class MacrosScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = freshStore()

    @Test fun editorSavesAMacroWithTwoActions() {
        val ed = Robolectric.buildActivity(EditorActivity::class.java).setup().get()
        // Before any action is open, the first field is the macro's name.
        edits(ed.window.decorView)[0].setText("Leaving")
        addAction(ed, "TOAST")
        // With the TOAST form open, the test expects index 0 to be that form's text field.
        edits(ed.window.decorView)[0].setText("Bye")
        // This Done closes the action form, and the last Done below saves the macro and closes the
        // editor.
        tap(ed, "Done")
        addAction(ed, "LOG_ENTRY")
        edits(ed.window.decorView)[0].setText("Left home")
        tap(ed, "Done")
        tap(ed, "Done")
        val m = Store.macros().single()
        assertEquals("Leaving", m.name)
        assertEquals(listOf("TOAST", "LOG_ENTRY"), m.actions.map { it.type })
        assertEquals("Left home", m.actions[1].params["label"])
        assertTrue(ed.isFinishing)
    }

    @Test fun runNowRunsTheMacroAndLogsIt() {
        // A manual macro gets a Run now button in the main list.
        Store.saveMacro(macro("Lights", "CLIPBOARD" to mapOf("text" to "on")).apply { trigger = TriggerType.MANUAL })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(main, "Run now")
        idleUntil { Store.log().isNotEmpty() }
        assertEquals("Manual", Store.log().single().source)
        // The list refreshes after the run and then shows the macro's last-run text.
        idleUntil { screenText(main.window.decorView).contains("last run") }
    }

    @Test fun doneChecksTheFormAndAsksForWhatTheActionNeeds() {
        val c = Robolectric.buildActivity(EditorActivity::class.java).setup()
        addAction(c.get(), "CALL")
        // With the phone number empty, Done keeps the form open and shows the required-field
        // message.
        tap(c.get(), "Done")
        assertTrue(screenText(c.get().window.decorView).contains("\"Phone number\" is required."))
        edits(c.get().window.decorView)[0].setText("+44 7700 900123")
        // A turn of the phone rebuilds the screen; the open action form stays as it was.
        val ed = c.recreate().get()
        // The number typed before the rebuild is still in the form, so Done now passes the check
        // and asks for CALL_PHONE.
        tap(ed, "Done")
        assertEquals(listOf(Manifest.permission.CALL_PHONE),
            shadowOf(ed).lastRequestedPermission.requestedPermissions.toList())
        // The action is already in the editor's macro while the permission is still pending.
        assertEquals("Call +44 7700 900123", Specs.summary(ed.macro.actions.single()))
    }

    @Test fun macroPickerStoresTheIdThatRunMacroCalls() {
        val inner = macro("Inner", "LOG_ENTRY" to mapOf("label" to "inner ran"))
        Store.saveMacro(inner)
        val ed = Robolectric.buildActivity(EditorActivity::class.java).setup().get()
        addAction(ed, "RUN_MACRO")
        tap(ed, "Choose a macro")
        // Item 0 is the only saved macro, "Inner".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(0)
        tap(ed, "Done")
        val outer = ed.macro
        assertEquals("Run macro \"Inner\"", Specs.summary(outer.actions.single()))
        // This macro comes from the editor, not from the macro helper, so its cooldown is set to
        // zero here.
        runAndWait(outer.apply { cooldownSec = 0 })
        // The journal entry can only come from the inner macro, found by the id that the picker
        // stored.
        assertEquals("inner ran", Store.journal().single().label)
    }
}
