/*
 * Tests how a touched tag reaches its macro through the activity that the manifest picks for the
 * tag's intent. touch builds that activity from a resolved intent, tokenTag makes a tag that
 * carries a macro's trigger token, and the tests poll Store's log for the runs. The cases cover
 * matching by token and by uid, an unknown token, asking first, a held tag not running twice, and
 * ignoring tags while the app is open.
 */
package dev.lanneren

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import dev.lanneren.standin.StandInTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Touches [tag] to the phone: Android picks the activity from the manifest's filters, as it would. */
fun touch(tag: StandInTag, action: String = NfcAdapter.ACTION_NDEF_DISCOVERED): ActivityController<out Activity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag.tag())
    // The manifest's NDEF filter matches by MIME type, so only that action gets the type. A
    // TECH_DISCOVERED intent is resolved without one.
    if (action == NfcAdapter.ACTION_NDEF_DISCOVERED) intent.type = NfcTools.MIME
    val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(info.targetActivity ?: info.name) as Class<out Activity>
    // The intent is made explicit, so the activity is built with the tag extra it would get from
    // the system.
    return Robolectric.buildActivity(cls, intent.setClassName(app, cls.name)).setup()
}

/**
 * The uid is 4, [uid], 2, 3, and the message holds one trigger record with the macro's token.
 */
fun tokenTag(uid: Byte, m: Macro) = StandInTag(byteArrayOf(4, uid, 2, 3), NdefMessage(NfcTools.triggerRecord(m.token)))

@RunWith(RobolectricTestRunner::class)
class TriggerTest {
    @Before fun setUp() = freshStore()

    @Test fun tokenTagAndUidTagEachRunTheirMacro() {
        val byToken = macro("Token", "CLIPBOARD" to mapOf("text" to "t"))
        // Uid 11 is 0B in hex, so this macro matches the tag touched below with bytes 4, 11, 2, 3.
        val byUid = macro("Serial", "CLIPBOARD" to mapOf("text" to "u")).apply { trigger = TriggerType.NFC_UID; tagUid = "04:0B:02:03" }
        Store.saveMacro(byToken)
        Store.saveMacro(byUid)
        touch(tokenTag(10, byToken))
        idleUntil { Store.log().size == 1 }
        touch(StandInTag(byteArrayOf(4, 11, 2, 3)), NfcAdapter.ACTION_TECH_DISCOVERED)
        idleUntil { Store.log().size == 2 }
        // The log lists the newest run first, so the uid run comes before the token run.
        assertEquals(listOf("Serial", "Token"), Store.log().map { it.name })
        assertTrue(Store.log().all { it.source == "NFC tag" })
        // A token that no macro has produces a toast instead of a run.
        touch(StandInTag(byteArrayOf(4, 12, 2, 3), NdefMessage(NfcTools.triggerRecord("unknown"))))
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("No macro matches") == true }
    }

    @Test fun askFirstRunsOnlyAfterYes() {
        val m = macro("Careful", "CLIPBOARD" to mapOf("text" to "x")).apply { askFirst = true }
        Store.saveMacro(m)
        val c = touch(tokenTag(20, m))
        idleUntil { true }
        // With askFirst set, the touch alone logs nothing.
        assertTrue(Store.log().isEmpty())
        // Turning the phone while it asks keeps the question open.
        c.configurationChange(Configuration(c.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // The activity is not finishing after the turn, so the question is still there to answer.
        assertFalse(c.get().isFinishing)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { Store.log().isNotEmpty() }
        // After the answer, the run is logged and the activity closes.
        assertTrue(c.get().isFinishing)
    }

    @Test fun aTagHeldOnTheReaderRunsOnceAndAgainAfterRemoval() {
        val m = macro("Once", "CLIPBOARD" to mapOf("text" to "x"))
        Store.saveMacro(m)
        val tag = tokenTag(30, m)
        touch(tag)
        idleUntil { Store.log().size == 1 }
        // Touching the same tag while it is still held does not start a second run.
        touch(tag)
        idleUntil { true }
        assertEquals(1, Store.log().size)
        // The tag is marked as removed, then real time passes so that the removal is seen before
        // the next touch.
        tag.present = false
        Thread.sleep(2500)
        touch(tag.apply { present = true })
        idleUntil { Store.log().size == 2 }
    }

    @Test fun tagsDoNothingWhileLanneRenIsOpenUnlessTheSettingIsOff() {
        val m = macro("Open", "CLIPBOARD" to mapOf("text" to "x"))
        Store.saveMacro(m)
        // Android pauses the screen in front before it starts the trigger activity over it.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        // With a paused MainActivity in front, this touch is ignored and nothing is logged.
        touch(tokenTag(40, m))
        idleUntil { true }
        assertTrue(Store.log().isEmpty())
        // With the setting off, the same situation runs the macro.
        Store.saveSettings(Store.settings().apply { ignoreTagsWhileOpen = false })
        touch(tokenTag(41, m))
        idleUntil { Store.log().isNotEmpty() }
    }
}
