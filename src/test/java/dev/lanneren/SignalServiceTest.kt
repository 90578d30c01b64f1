/*
 * Tests SignalService's messaging against trees of accessibility nodes, which are set as the root
 * of the active window. Each test sets SignalService.instance by hand, because the blocking send
 * calls find the service only through that field. The calls return null on success or a message
 * saying what went wrong. The cases cover a missing service, a Signal send, a WhatsApp send and a
 * number not on WhatsApp, a wrong Signal chat, and the steps for sharing a live location.
 */
package dev.lanneren

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignalServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = freshStore()

    /**
     * Every node is clickable and enabled, so any of them can be a target. Text, description and
     * the editable flag decide which role a node plays.
     */
    private fun node(pkg: String, text: String? = null, desc: String? = null, editable: Boolean = false) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = pkg; this.text = text; contentDescription = desc; isEditable = editable
            isClickable = true; isEnabled = true
        }

    @Test fun withoutTheServiceItSaysWhatIsNeeded() {
        // freshStore has cleared instance, so the call answers with what it needs instead of
        // sending.
        assertTrue(SignalService.sendBlocking(app, "Alice", "hi")!!.contains("needs the accessibility service"))
    }

    /** Signal as an installed app that a launcher can open. */
    private fun installSignal() {
        // A MAIN and LAUNCHER filter gives the package a launch intent, so the Signal sends have
        // an app to open. The WhatsApp tests open a URL instead and do not need it.
        val pkg = AppSettings.SIGNAL_PACKAGE
        val main = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Test fun signalSendTypesInTheOpenChatAndPressesSend() {
        val pkg = AppSettings.SIGNAL_PACKAGE
        installSignal()
        val service = Robolectric.setupService(SignalService::class.java)
        // setupService alone does not fill the static field that the send calls read.
        SignalService.instance = service
        val root = node(pkg)
        val title = node(pkg, text = "Alice")
        val input = node(pkg, editable = true)
        val send = node(pkg, desc = "Send")
        // The node that shows the chat title marks the right chat as open, the editable node takes
        // the text, and the node described as "Send" is clicked.
        listOf(title, input, send).forEach { shadowOf(root).addChild(it) }
        shadowOf(service).setRootInActiveWindow(root)
        assertNull(SignalService.sendBlocking(app, "Alice", "On my way"))
        // The input gets exactly one action, ACTION_SET_TEXT, with the message as its argument.
        val typed = shadowOf(input).performedActionsWithArgs.single()
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, typed.first)
        assertEquals("On my way", typed.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(send).performedActions)
    }

    @Test fun whatsappSendsByIdAndReportsANumberNotOnWhatsApp() {
        val pkg = AppSettings.WHATSAPP_PACKAGE
        val service = Robolectric.setupService(SignalService::class.java)
        SignalService.instance = service
        val root = node(pkg)
        val input = node(pkg, editable = true)
        // The WhatsApp send button is found by its view id, not by a description.
        val send = node(pkg).apply { viewIdResourceName = "$pkg:id/send" }
        listOf(input, send).forEach { shadowOf(root).addChild(it) }
        shadowOf(service).setRootInActiveWindow(root)
        // The last three arguments are the live-location flag, its duration and its comment; the
        // live-location test below passes true, "8h" and a comment.
        assertNull(SignalService.whatsappBlocking(app, "+44 7700 900123", "Hi", false, "", ""))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(send).performedActions)
        // The URL keeps only the digits of the number, so "+44 7700 900123" becomes 447700900123,
        // with the message in text.
        assertEquals(Uri.parse("https://api.whatsapp.com/send?phone=447700900123&text=Hi"),
            shadowOf(app).nextStartedActivity.data)

        // A window that shows only the refusal text is reported as that text without its final
        // period.
        val refusal = node(pkg).apply { shadowOf(this).addChild(node(pkg, text = "+44 7700 900123 isn't on WhatsApp.")) }
        shadowOf(service).setRootInActiveWindow(refusal)
        assertEquals("+44 7700 900123 isn't on WhatsApp", SignalService.whatsappBlocking(app, "+44 7700 900123", "Hi", false, "", ""))
    }

    @Test fun anotherSignalChatIsBackedOutOfOrReportedAndTheWaitEnds() {
        val pkg = AppSettings.SIGNAL_PACKAGE
        installSignal()
        // The 5 s timeout is the one that shows up in the error message below.
        Store.saveSettings(Store.settings().apply { signalTimeoutSec = 5 })
        val service = Robolectric.setupService(SignalService::class.java)
        SignalService.instance = service
        // The window shows another chat's title and an input but no send button.
        val root = node(pkg).apply { listOf(node(pkg, text = "Bob"), node(pkg, editable = true)).forEach { shadowOf(this).addChild(it) } }
        shadowOf(service).setRootInActiveWindow(root)
        // With backing out on, which is the default, the call presses Back and keeps trying until
        // the 5 s timeout runs out, so this check takes real time.
        assertEquals("Couldn't open the Signal chat \"Alice\" within 5 s", SignalService.sendBlocking(app, "Alice", "hi"))
        assertTrue(AccessibilityService.GLOBAL_ACTION_BACK in shadowOf(service).globalActionsPerformed)
        Store.saveSettings(Store.settings().apply { backOutOfWrongChat = false })
        // With backing out off, the call reports the wrong chat instead of waiting.
        assertEquals("Signal shows another chat, not \"Alice\"", SignalService.sendBlocking(app, "Alice", "hi"))
    }

    @Test fun liveLocationWalksAttachLocationLiveDurationAndComment() {
        val pkg = AppSettings.WHATSAPP_PACKAGE
        val service = Robolectric.setupService(SignalService::class.java)
        SignalService.instance = service
        val root = node(pkg)
        val attach = node(pkg).apply { viewIdResourceName = "$pkg:id/input_attach_button" }
        // By index, the steps are attach 0, Location 1, live location 2, two durations 3 and 4,
        // comment field 5, Send 6 and Stop sharing 7.
        val steps = listOf(attach, node(pkg, text = "Location"), node(pkg, text = "Share live location"),
            node(pkg, text = "1 hour"), node(pkg, text = "8 hours"), node(pkg, editable = true),
            node(pkg, desc = "Send"), node(pkg, text = "Stop sharing"))
        steps.forEach { shadowOf(root).addChild(it) }
        shadowOf(service).setRootInActiveWindow(root)
        assertNull(SignalService.whatsappBlocking(app, "+44 7700 900123", null, true, "8h", "Walking home"))
        val clicked = steps.filter { shadowOf(it).performedActions.contains(AccessibilityNodeInfo.ACTION_CLICK) }
        // "8h" picks "8 hours" and not "1 hour", and "Stop sharing" is never clicked.
        assertEquals(listOf(0, 1, 2, 4, 6), clicked.map { steps.indexOf(it) })
        // The comment is typed into the field at index 5.
        assertEquals("Walking home", shadowOf(steps[5]).performedActionsWithArgs.single().second
            .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        // With a null message, the URL carries no text parameter.
        assertEquals(Uri.parse("https://api.whatsapp.com/send?phone=447700900123"), shadowOf(app).nextStartedActivity.data)
    }
}
