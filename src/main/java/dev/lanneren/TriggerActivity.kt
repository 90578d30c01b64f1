/*
 * Receives a tag from Android: NDEF_DISCOVERED for LanneRen's MIME type (token tags) and, through
 * the dev.lanneren.UidTrigger alias, TECH_DISCOVERED for macros bound to a tag's serial number.
 * A tag held on the reader runs once: TagGuard holds its UID until a watcher sees it taken away.
 * Runs each matching enabled macro with Runner.run(..., "NFC tag", uid, true), asking first when
 * the macro says so, and has no window of its own beyond that question.
 */
package dev.lanneren

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology
import android.os.Bundle

class TriggerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        if (tag == null) { finish(); return }
        if (Ui.open > 0 && Store.settings().ignoreTagsWhileOpen) { finish(); return }
        val uid = NfcTools.uid(tag)
        if (TagGuard.isHeld(uid)) { finish(); return }
        TagGuard.holdUntilRemoved(uid)
        watch(tag, uid)

        val tokens = NfcTools.tokensOn(tag)
        val list = Store.macros().filter { m ->
            m.enabled && when (m.trigger) {
                TriggerType.NFC_TOKEN -> m.token in tokens
                TriggerType.NFC_UID -> m.tagUid.isNotBlank() && normaliseUid(m.tagUid) == uid
                TriggerType.MANUAL -> false
            }
        }
        if (list.isEmpty()) {
            Runner.toast(this, "No macro matches this tag. Write one on the Tags tab, or set its serial number in a macro.")
            finish()
            return
        }
        next(list, 0, uid)
    }

    /** Runs the macros in order, asking first for those that want it, then finishes. */
    private fun next(list: List<Macro>, i: Int, uid: String) {
        if (i >= list.size) { finish(); return }
        val m = list[i]
        if (!m.askFirst) {
            Runner.run(this, m, "NFC tag", uid, true)
            next(list, i + 1, uid)
            return
        }
        Ui.dialog(this).setTitle("Run ${m.name}?")
            .setMessage(m.actions.filter { it.enabled }.joinToString("\n") { Specs.summary(it) })
            .setPositiveButton("Run") { _, _ -> Runner.run(this, m, "NFC tag", uid, true); next(list, i + 1, uid) }
            .setNegativeButton("Not now") { _, _ -> next(list, i + 1, uid) }
            .setOnCancelListener { next(list, i + 1, uid) }
            .show()
    }

    /** Releases the hold, with a short grace, once the tag no longer answers: a read, or a fresh
     *  connect for tags without NDEF, fails when it has left the reader. */
    private fun watch(tag: Tag, uid: String) {
        val ndef = Ndef.get(tag)
        val tech: TagTechnology = ndef ?: NfcA.get(tag) ?: NfcB.get(tag) ?: NfcF.get(tag) ?: NfcV.get(tag) ?: return
        Thread {
            runCatching {
                tech.connect()
                while (true) {
                    Thread.sleep(POLL_MS)
                    if (ndef != null) ndef.ndefMessage else { tech.close(); tech.connect() }
                }
            }
            runCatching { tech.close() }
            TagGuard.release(uid, GRACE_MS)
        }.apply { isDaemon = true }.start()
    }

    private companion object {
        const val POLL_MS = 300L
        const val GRACE_MS = 1500L
    }
}
