/*
 * LanneRen's accessibility service. While it is connected, instance points at it: Runner opens
 * screens through it (a service may start activities from the background) and locks the screen
 * with it. sendBlocking and whatsappBlocking drive Signal's and WhatsApp's own screens from the
 * worker thread: they read the active window's node tree, tap the controls whose label or view id
 * the AppSettings lists name, and type by setting the input field's text. Each returns null when
 * the message went out, or a reason the user can act on.
 */
package dev.lanneren

import android.accessibilityservice.AccessibilityService
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class SignalService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        @Volatile var instance: SignalService? = null

        const val NO_SERVICE =
            "This needs the accessibility service: turn on LanneRen in Android's accessibility settings (Settings tab)"
        private const val POLL_MS = 250L

        /** The comma-separated lists of AppSettings, as trimmed entries. */
        private fun list(csv: String) = csv.split(',').map { it.trim() }.filter { it.isNotEmpty() }

        private fun flatten(root: AccessibilityNodeInfo): List<AccessibilityNodeInfo> {
            val out = mutableListOf<AccessibilityNodeInfo>()
            val todo = ArrayDeque(listOf(root))
            while (todo.isNotEmpty()) {
                val n = todo.removeFirst()
                out.add(n)
                for (i in 0 until n.childCount) n.getChild(i)?.let { todo.add(it) }
            }
            return out
        }

        private fun labels(n: AccessibilityNodeInfo) =
            listOfNotNull(n.text, n.contentDescription).map { it.toString().trim() }

        private fun hasLabel(n: AccessibilityNodeInfo, wanted: List<String>) =
            labels(n).any { l -> wanted.any { it.equals(l, ignoreCase = true) } }

        /** A view id matches by its name after ":id/", so "send" finds "com.whatsapp:id/send". */
        private fun hasId(n: AccessibilityNodeInfo, ids: List<String>) =
            n.viewIdResourceName?.substringAfter(":id/")?.let { it in ids } == true

        /** Taps the node, or the nearest ancestor that takes taps. */
        private fun click(n: AccessibilityNodeInfo): Boolean {
            var at: AccessibilityNodeInfo? = n
            while (at != null && !at.isClickable) at = at.parent
            return (at ?: n).performAction(AccessibilityNodeInfo.ACTION_CLICK)
        }

        private fun type(n: AccessibilityNodeInfo, text: String): Boolean =
            n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
            })

        /** Reads [pkg]'s window until [look] finds something or [deadline] passes. */
        private fun <T> poll(s: SignalService, pkg: String, deadline: Long, look: (List<AccessibilityNodeInfo>) -> T?): T? {
            while (System.currentTimeMillis() <= deadline) {
                val root = s.rootInActiveWindow
                if (root != null && root.packageName?.toString() == pkg) look(flatten(root))?.let { return it }
                Thread.sleep(POLL_MS)
            }
            return null
        }

        /** Opens the Signal chat named [contact], types [message] and presses send. */
        fun sendBlocking(ctx: Context, contact: String, message: String): String? {
            val s = instance ?: return NO_SERVICE
            val st = Store.settings()
            val name = contact.trim()
            if (name.isEmpty()) return "No chat name"
            val open = ctx.packageManager.getLaunchIntentForPackage(st.signalPackage)
                ?: return "Signal (${st.signalPackage}) isn't installed"
            s.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            val deadline = System.currentTimeMillis() + st.signalTimeoutSec * 1000L
            fun named(n: AccessibilityNodeInfo) = labels(n).any {
                if (st.matchExact) it.equals(name, ignoreCase = true) else it.contains(name, ignoreCase = true)
            }
            var wrongChat = false
            // Finds the chat's input field once the right chat is open; from the chat list it taps
            // the chat's row, and from another chat it backs out.
            val input = poll(s, st.signalPackage, deadline) { all ->
                val field = all.firstOrNull { it.isEditable }
                when {
                    field != null && all.any { !it.isEditable && named(it) } -> field
                    field != null -> {
                        if (st.backOutOfWrongChat) s.performGlobalAction(GLOBAL_ACTION_BACK) else wrongChat = true
                        null
                    }
                    else -> { all.firstOrNull { named(it) }?.let { click(it) }; null }
                }?.also { wrongChat = false }
            } ?: return if (wrongChat) "Signal shows another chat, not \"$name\""
                else "Couldn't open the Signal chat \"$name\" within ${st.signalTimeoutSec} s"
            if (!type(input, message)) return "Couldn't type the message in Signal"
            val sendLabels = list(st.sendLabels)
            val sendIds = list(st.sendIds)
            val send = poll(s, st.signalPackage, deadline) { all ->
                all.firstOrNull { hasId(it, sendIds) || hasLabel(it, sendLabels) }
            } ?: return "Signal's send button didn't appear within ${st.signalTimeoutSec} s"
            if (!click(send)) return "Couldn't press send in Signal"
            if (st.goHomeAfterSend) s.performGlobalAction(GLOBAL_ACTION_HOME)
            return null
        }

        /**
         * Opens the WhatsApp chat with [phone]. Without [live] it sends [message]; with it, it
         * shares the live location for [duration] ("15m", "1h" or "8h") with [comment].
         */
        fun whatsappBlocking(ctx: Context, phone: String, message: String?, live: Boolean, duration: String,
                             comment: String): String? {
            val s = instance ?: return NO_SERVICE
            val st = Store.settings()
            val digits = phone.filter { it.isDigit() }
            if (digits.length < 7) return "No phone number"
            val link = "https://api.whatsapp.com/send?phone=$digits" +
                if (!live && message != null) "&text=" + Uri.encode(message) else ""
            try {
                s.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(st.waPackage)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                return "WhatsApp (${st.waPackage}) isn't installed"
            }
            val timeoutSec = if (live) st.waLiveTimeoutSec else st.signalTimeoutSec
            val deadline = System.currentTimeMillis() + timeoutSec * 1000L
            val notOn = list(st.waNotOnWhatsApp)
            val dismiss = list(st.waDismissLabels)
            var refused = false
            var failure = ""

            // Waits for the control [find] picks and taps it, tapping away prompts meanwhile; null
            // when it never came or the number isn't on WhatsApp.
            fun step(what: String, tap: Boolean = true, find: (List<AccessibilityNodeInfo>) -> AccessibilityNodeInfo?): AccessibilityNodeInfo? =
                poll(s, st.waPackage, deadline) { all ->
                    if (all.any { n -> labels(n).any { l -> notOn.any { l.contains(it, ignoreCase = true) } } }) {
                        refused = true
                        return@poll all.first()
                    }
                    find(all)?.takeIf { !tap || click(it) }
                        ?: run { all.firstOrNull { hasLabel(it, dismiss) }?.let { click(it) }; null }
                }.takeUnless { refused }.also { if (it == null) failure = "WhatsApp didn't show $what within $timeoutSec s" }

            fun fail() = if (refused) "$phone isn't on WhatsApp" else failure

            if (!live) {
                val input = step("the chat", tap = false) { all -> all.firstOrNull { it.isEditable } } ?: return fail()
                if (message != null && input.text?.toString() != message && !type(input, message))
                    return "Couldn't type the message in WhatsApp"
            } else {
                val attachIds = list(st.waAttachIds)
                step("the attach button") { all -> all.firstOrNull { hasId(it, attachIds) || hasLabel(it, list(st.waAttachLabels)) } }
                    ?: return fail()
                step("the location choice") { all -> all.firstOrNull { hasLabel(it, list(st.waLocationLabels)) } } ?: return fail()
                step("the live location choice") { all -> all.firstOrNull { hasLabel(it, list(st.waLiveLabels)) } } ?: return fail()
                val durations = list(st.waDurationLabels)
                val wanted = durations.getOrNull(when (duration) { "15m" -> 0; "8h" -> 2; else -> 1 })
                if (wanted != null) step("the duration \"$wanted\"") { all -> all.firstOrNull { hasLabel(it, listOf(wanted)) } }
                    ?: return fail()
                if (comment.isNotBlank()) {
                    val field = step("the comment field", tap = false) { all -> all.firstOrNull { it.isEditable } } ?: return fail()
                    if (!type(field, comment)) return "Couldn't type the comment in WhatsApp"
                }
            }
            val sendIds = list(st.waSendIds)
            step("the send button") { all -> all.firstOrNull { hasId(it, sendIds) || hasLabel(it, list(st.waSendLabels)) } }
                ?: return fail()
            if (live) step("that the location is shared", tap = false) { all ->
                all.firstOrNull { hasLabel(it, list(st.waLiveConfirm)) }
            } ?: return fail()
            if (st.goHomeAfterSend) s.performGlobalAction(GLOBAL_ACTION_HOME)
            return null
        }
    }
}
