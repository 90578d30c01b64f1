/*
 * Stand-in for a physical NFC tag, which can't be had here. It answers for the NFC service
 * (android.nfc.INfcTag) over an NDEF message held in memory, so Android's own Tag, Ndef and
 * NdefFormatable, and NfcTools and the screens through them, run unchanged. tag() is one touch:
 * a fresh android.nfc.Tag as the reader would discover it. present = false takes it away.
 * Robolectric's shadow of BasicTagTechnology.connect never reaches the service, so tag() marks
 * its NDEF side connected, as the real connect would.
 */
package dev.lanneren.standin

import android.nfc.ErrorCodes
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.TagTechnology
import android.os.Bundle

class StandInTag(
    private val uid: ByteArray,
    var message: NdefMessage? = null,
    private val capacity: Int = 492,
    var formatted: Boolean = true,
) : INfcTag.Stub() {
    var readOnly = false
    @Volatile var present = true

    fun tag(): Tag {
        val nfcA = Bundle().apply { putShort("sak", 0); putByteArray("atqa", byteArrayOf(0x44, 0)) }
        if (!formatted) return Tag(uid, intArrayOf(TagTechnology.NFC_A, TagTechnology.NDEF_FORMATABLE),
            arrayOf(nfcA, Bundle()), 1, 1L, this).apply { setConnectedTechnology(TagTechnology.NDEF_FORMATABLE) }
        val ndef = Bundle().apply {
            putParcelable("ndefmsg", message)
            putInt("ndefmaxlength", capacity)
            putInt("ndefcardstate", if (readOnly) 1 else 2)
            putInt("ndeftype", 2)
        }
        return Tag(uid, intArrayOf(TagTechnology.NFC_A, TagTechnology.NDEF), arrayOf(nfcA, ndef), 1, 1L, this)
            .apply { setConnectedTechnology(TagTechnology.NDEF) }
    }

    private fun ok(done: () -> Unit): Int {
        if (!present) return ErrorCodes.ERROR_DISCONNECT
        done()
        return ErrorCodes.SUCCESS
    }

    override fun connect(handle: Int, tech: Int) = ok {}
    override fun reconnect(handle: Int) = ok {}
    override fun getTechList(handle: Int): IntArray = tag().techCodeList
    override fun isNdef(handle: Int) = formatted
    override fun isPresent(handle: Int) = present
    override fun transceive(handle: Int, data: ByteArray?, raw: Boolean): TransceiveResult? = null
    override fun ndefRead(handle: Int) = if (present) message else null
    override fun ndefWrite(handle: Int, msg: NdefMessage?): Int =
        if (readOnly) ErrorCodes.ERROR_IO
        else if (msg != null && msg.byteArrayLength > capacity) ErrorCodes.ERROR_IO
        else ok { message = msg }
    override fun ndefMakeReadOnly(handle: Int) = ok { readOnly = true }
    override fun ndefIsWritable(handle: Int) = !readOnly
    override fun formatNdef(handle: Int, key: ByteArray?) = if (formatted) ErrorCodes.ERROR_IO else ok { formatted = true }
    override fun rediscover(handle: Int): Tag = tag()
    override fun setTimeout(tech: Int, timeout: Int) = ErrorCodes.SUCCESS
    override fun getTimeout(tech: Int) = 0
    override fun resetTimeouts() {}
    override fun canMakeReadOnly(ndefType: Int) = true
    override fun getMaxTransceiveLength(tech: Int) = 253
    override fun getExtendedLengthApdusSupported() = false
    override fun isTagUpToDate(cookie: Long) = true
}
