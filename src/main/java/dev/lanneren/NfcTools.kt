/*
 * Reads, builds and writes NDEF data on Android NFC tags, and describes tags for an inspector.
 * Trigger tokens travel as MIME records of type MIME. triggerRecord writes them, and tokensOn and
 * tokensIn read them back so describe can match macros by token as well as by UID. wifiPayload
 * nests TLV fields that describeWifi walks back out. write, erase, format and lock each connect
 * one tag technology, do a single operation and close it in finally; expected outcomes come back
 * as readable strings, while exceptions from connect or I/O reach the caller.
 */
package dev.lanneren

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import java.io.ByteArrayOutputStream

/**
 * Reading and writing tags, plus building the records LanneRen writes.
 *
 * Two kinds of data live on a tag:
 *
 *  - Content records (text, links, Wi-Fi, contacts, app launchers).
 *  - A trigger record: a MIME record carrying a token, which is matched
 *    against the macros' tokens.
 */
object NfcTools {

    /**
     * tokensIn accepts a record only when its MIME type equals this string exactly, so writer and
     * reader must share this constant.
     */
    const val MIME = "application/vnd.dev.lanneren"

    /** Wi-Fi Simple Configuration payload type. */
    const val WIFI_MIME = "application/vnd.wfa.wsc"

    /**
     * describe compares this text with each NFC_UID macro's normalised tagUid, so both must
     * produce the same hex format.
     */
    fun uid(tag: Tag): String = tag.id.toHex()

    /**
     * Splits the hex into two-character groups, so "04A1B2" becomes "04:A1:B2".
     */
    fun prettyUid(hex: String): String = hex.chunked(2).joinToString(":")

    /** Trigger tokens found on a tag, in the order they appear. */
    fun tokensOn(tag: Tag): List<String> {
        // Uses the message cached when the tag was discovered, so no connect is needed; a tag
        // without NDEF support or without a cached message yields an empty list.
        val ndef = Ndef.get(tag) ?: return emptyList()
        val message = ndef.cachedNdefMessage ?: return emptyList()
        return tokensIn(message)
    }

    /**
     * Keeps duplicates and record order, decodes each payload as US-ASCII and trims it, so
     * whitespace around a stored token never affects matching.
     */
    fun tokensIn(msg: NdefMessage): List<String> = msg.records
        .filter { it.tnf == NdefRecord.TNF_MIME_MEDIA && it.toMimeType() == MIME }
        .map { String(it.payload, Charsets.US_ASCII).trim() }

    // --- record builders ---

    fun triggerRecord(token: String): NdefRecord =
        NdefRecord.createMime(MIME, token.toByteArray(Charsets.US_ASCII))

    /**
     * describeRecord recognises this record again through its external type "android.com:pkg".
     */
    fun appRecord(pkg: String): NdefRecord =
        NdefRecord.createApplicationRecord(pkg)

    /**
     * The language code is always "en"; parseText skips the language field when reading.
     */
    fun textRecord(text: String): NdefRecord =
        NdefRecord.createTextRecord("en", text)

    fun uriRecord(uri: String): NdefRecord =
        NdefRecord.createUri(uri)

    /**
     * Builds a vCard 3.0 with CRLF line endings. FN is always written, even for a blank name,
     * while TEL and EMAIL appear only when they are non-blank; all values are trimmed.
     */
    fun vcardRecord(name: String, phone: String, email: String): NdefRecord {
        val v = buildString {
            append("BEGIN:VCARD\r\nVERSION:3.0\r\n")
            append("FN:").append(name.trim()).append("\r\n")
            if (phone.isNotBlank()) append("TEL:").append(phone.trim()).append("\r\n")
            if (email.isNotBlank()) append("EMAIL:").append(email.trim()).append("\r\n")
            append("END:VCARD\r\n")
        }
        return NdefRecord.createMime("text/vcard", v.toByteArray(Charsets.UTF_8))
    }

    /** Wi-Fi SSID and key in the Wi-Fi Simple Configuration format. */
    fun wifiRecord(ssid: String, password: String, security: String): NdefRecord =
        NdefRecord.createMime(WIFI_MIME, wifiPayload(ssid, password, security))

    fun wifiPayload(ssid: String, password: String, security: String): ByteArray {
        // "open" gives 0x0001/0x0001 and "wpa" gives 0x0022/0x000C; any other string, including
        // unknown ones, falls through to 0x0020/0x0008.
        val (authType, encType) = when (security) {
            "open" -> 0x0001 to 0x0001
            "wpa" -> 0x0022 to 0x000C
            else -> 0x0020 to 0x0008 // WPA2 default
        }
        val out = ByteArrayOutputStream()
        // Credential (0x100E):
        //   0x1026 network index = 1   0x1045 SSID
        //   0x1003 auth type           0x100F encryption type
        //   0x1027 network key (empty for open networks)
        //   0x1020 MAC address = all FF
        val cred = ByteArrayOutputStream().apply {
            // Fields are written in this fixed order inside the credential, and describeWifi reads
            // them back by type rather than by position.
            tlv(this, 0x1026, byteArrayOf(1))
            tlv(this, 0x1045, ssid.toByteArray(Charsets.UTF_8))
            tlv(this, 0x1003, u16(authType))
            tlv(this, 0x100F, u16(encType))
            // Open networks always get a zero-length key, so the password argument is ignored for
            // them.
            tlv(this, 0x1027, if (security == "open") ByteArray(0) else password.toByteArray(Charsets.UTF_8))
            tlv(this, 0x1020, ByteArray(6) { 0xFF.toByte() })
        }
        // Wraps the whole credential in one outer TLV. For example, the SSID "Home" appears inside
        // it as 10 45 00 04 followed by its four bytes.
        tlv(out, 0x100E, cred.toByteArray())
        return out.toByteArray()
    }

    /**
     * Writes a two-byte big-endian type, a two-byte big-endian length, then the value bytes.
     */
    private fun tlv(out: ByteArrayOutputStream, type: Int, value: ByteArray) {
        out.write(type shr 8); out.write(type and 0xFF)
        out.write(value.size shr 8); out.write(value.size and 0xFF)
        out.write(value)
    }

    /**
     * Big-endian two-byte encoding, so 0x0022 becomes the bytes 00 22.
     */
    private fun u16(v: Int) = byteArrayOf((v shr 8).toByte(), (v and 0xFF).toByte())

    /** Human-readable summary of a WSC payload, for the inspector. */
    fun describeWifi(payload: ByteArray): String {
        // Scans the TLVs between start and end and recurses into a 0x100E credential, where values
        // found inside override earlier ones. It stops at an incomplete header or at a length that
        // runs past end, so a truncated payload gives partial results instead of an exception.
        fun walk(start: Int, end: Int): Pair<String?, Int?> {
            var ssid: String? = null
            var auth: Int? = null
            var i = start
            while (i + 4 <= end) {
                val type = ((payload[i].toInt() and 0xFF) shl 8) or (payload[i + 1].toInt() and 0xFF)
                val len = ((payload[i + 2].toInt() and 0xFF) shl 8) or (payload[i + 3].toInt() and 0xFF)
                val valueStart = i + 4
                if (valueStart + len > end) break
                when (type) {
                    0x1045 -> ssid = String(payload, valueStart, len, Charsets.UTF_8)
                    // An auth field is accepted only when it is exactly two bytes long; any other
                    // length is skipped.
                    0x1003 -> if (len == 2)
                        auth = ((payload[valueStart].toInt() and 0xFF) shl 8) or (payload[valueStart + 1].toInt() and 0xFF)
                    0x100E -> walk(valueStart, valueStart + len).let { (s, a) -> if (s != null) ssid = s; if (a != null) auth = a }
                }
                i = valueStart + len
            }
            return ssid to auth
        }
        val (ssid, auth) = walk(0, payload.size)
        val authType = auth ?: -1
        // Branch order matters: an exact 0x0001 match is tested first, then the 0x0020 bit before
        // 0x0002. So 0x0020 from wifiPayload's default reads as WPA2 and 0x0001 reads as open.
        val security = when {
            authType == 0x0001 -> "open"
            authType and 0x0020 != 0 -> "WPA2"
            authType and 0x0002 != 0 -> "WPA"
            else -> "secured"
        }
        return "Wi-Fi network \"${ssid ?: "?"}\" ($security)"
    }

    // --- inspection ---

    fun describe(tag: Tag, macros: List<Macro>): String = buildString {
        val uid = uid(tag)
        append("Serial number: ").append(prettyUid(uid)).append("\n")
        append("Technologies: ")
            .append(tag.techList.joinToString { it.substringAfterLast('.') })
            .append("\n")

        // Both the Ultralight and Classic checks run, so a tag exposing both technologies gets two
        // chip-family lines.
        MifareUltralight.get(tag)?.let {
            val kind = when (it.type) {
                MifareUltralight.TYPE_ULTRALIGHT -> "MIFARE Ultralight / NTAG"
                MifareUltralight.TYPE_ULTRALIGHT_C -> "MIFARE Ultralight C"
                else -> "MIFARE Ultralight family"
            }
            append("Chip family: ").append(kind).append("\n")
        }
        MifareClassic.get(tag)?.let {
            append("Chip family: MIFARE Classic, ").append(it.size).append(" bytes\n")
        }

        val ndef = Ndef.get(tag)
        // Without Ndef, NdefFormatable tells a blank but formattable tag apart from one that
        // cannot hold NDEF at all.
        if (ndef == null) {
            if (NdefFormatable.get(tag) != null) {
                append("\nNot formatted yet. Writing to it will format it.\n")
            } else {
                append("\nThis tag doesn't support NDEF, so it can't be written.\n")
            }
        } else {
            try {
                // Connects to read the live message and the capacity details. close sits in
                // runCatching so that a close failure cannot replace an earlier exception or the
                // result.
                ndef.connect()
                append("NDEF type: ").append(ndef.type.substringAfterLast('.')).append("\n")
                append("Capacity: ").append(ndef.maxSize).append(" bytes\n")
                append("Writable: ").append(if (ndef.isWritable) "yes" else "no (locked)").append("\n")
                append("Can be locked: ").append(if (ndef.canMakeReadOnly()) "yes" else "no").append("\n")
                val message = ndef.ndefMessage
                if (message == null) {
                    append("\nThe tag is empty.\n")
                } else {
                    // byteArrayLength counts the whole encoded message, including record headers,
                    // not just the payloads.
                    append("Used: ").append(message.byteArrayLength).append(" bytes\n\n")
                    message.records.forEachIndexed { i, r ->
                        append("Record ").append(i + 1).append(": ")
                            .append(describeRecord(r)).append("\n")
                    }
                }
            } finally {
                runCatching { ndef.close() }
            }
        }

        // Which macros this tag would start.
        val byUid = macros.filter { it.trigger == TriggerType.NFC_UID && normaliseUid(it.tagUid) == uid }
        // Token matching uses the cached message from discovery, not the message that was just
        // read live above.
        val byToken = tokensOn(tag).let { tokens ->
            macros.filter { it.trigger == TriggerType.NFC_TOKEN && it.token in tokens }
        }
        // A macro that matches by both UID and token is listed once.
        val runs = (byUid + byToken).distinctBy { it.id }
        append("\n")
        if (runs.isEmpty()) append("No macro uses this tag.")
        else append("Runs: ").append(runs.joinToString { "\"${it.name}\"" })
    }

    /**
     * Branches are tried in order. Any exception raised while decoding a malformed record becomes
     * "Unreadable record" instead of aborting describe.
     */
    fun describeRecord(r: NdefRecord): String = try {
        when {
            r.tnf == NdefRecord.TNF_EMPTY -> "Empty"
            r.tnf == NdefRecord.TNF_WELL_KNOWN && r.type.contentEquals(NdefRecord.RTD_TEXT) ->
                "Text: \"${parseText(r.payload)}\""
            r.tnf == NdefRecord.TNF_WELL_KNOWN && r.type.contentEquals(NdefRecord.RTD_URI) ->
                "Link: ${r.toUri()}"
            r.tnf == NdefRecord.TNF_ABSOLUTE_URI -> "URI: ${r.toUri()}"
            r.tnf == NdefRecord.TNF_MIME_MEDIA -> {
                val mime = r.toMimeType() ?: "unknown"
                when {
                    mime == MIME -> "LanneRen trigger"
                    mime == WIFI_MIME -> describeWifi(r.payload)
                    // Shows at most the first 200 characters of the payload, decoded as UTF-8.
                    mime.startsWith("text/") -> "$mime: ${String(r.payload, Charsets.UTF_8).take(200)}"
                    else -> "$mime (${r.payload.size} bytes)"
                }
            }
            r.tnf == NdefRecord.TNF_EXTERNAL_TYPE && String(r.type, Charsets.US_ASCII) == "android.com:pkg" ->
                "Opens Android app: ${String(r.payload, Charsets.US_ASCII)}"
            else -> "Other (TNF ${r.tnf}, ${r.payload.size} bytes)"
        }
    } catch (_: Exception) {
        "Unreadable record"
    }

    private fun parseText(payload: ByteArray): String {
        if (payload.isEmpty()) return ""
        // Bit 7 of the status byte selects UTF-16, and the low six bits give the language length.
        // For example, status 0x02 with "en" makes the text start at index 3.
        val status = payload[0].toInt()
        val charset = if (status and 0x80 != 0) Charsets.UTF_16 else Charsets.UTF_8
        val langLen = status and 0x3F
        // Returns an empty string when the declared language length runs past the payload.
        if (1 + langLen > payload.size) return ""
        return String(payload, 1 + langLen, payload.size - 1 - langLen, charset)
    }

    // --- writing ---

    /**
     * Write a message to a tag, formatting it first if it's a blank one.
     * Expected failures (too small, read-only) come back as a human-readable
     * result.
     */
    fun write(tag: Tag, message: NdefMessage): String {
        val size = message.byteArrayLength

        // Tags that already expose Ndef are written directly; only tags without Ndef reach the
        // formatting path. The return inside let exits write.
        Ndef.get(tag)?.let { ndef ->
            return try {
                ndef.connect()
                when {
                    // The read-only check comes first, so a locked tag reports as locked even when
                    // the data would also be too large.
                    !ndef.isWritable -> "This tag is locked (read-only)."
                    size > ndef.maxSize ->
                        "Too much data: needs $size bytes, the tag holds ${ndef.maxSize}."
                    else -> {
                        ndef.writeNdefMessage(message)
                        "Written: $size of ${ndef.maxSize} bytes used."
                    }
                }
            } finally {
                runCatching { ndef.close() }
            }
        }

        NdefFormatable.get(tag)?.let { formatable ->
            return try {
                formatable.connect()
                // Formats the tag and writes the message in one step; no capacity check is made
                // before this.
                formatable.format(message)
                "Formatted and written ($size bytes)."
            } finally {
                runCatching { formatable.close() }
            }
        }

        return "This tag doesn't support NDEF, so it can't be written."
    }

    /** Overwrite the tag with an empty record, leaving it formatted. */
    fun erase(tag: Tag): String {
        // A single TNF_EMPTY record, which describe later shows as "Record 1: Empty".
        val empty = NdefMessage(arrayOf(NdefRecord(NdefRecord.TNF_EMPTY, null, null, null)))
        val result = write(tag, empty)
        // Recognises success by the prefixes of write's messages, so changing those texts would
        // break erase.
        return if (result.startsWith("Written") || result.startsWith("Formatted")) "Erased." else result
    }

    fun format(tag: Tag): String {
        // Only tags that are not yet NDEF offer NdefFormatable; the Ndef check picks the message
        // when it is absent.
        val formatable = NdefFormatable.get(tag)
            ?: return if (Ndef.get(tag) != null) "Already formatted. Use Erase to clear it."
            else "This tag can't be formatted for NDEF."
        return try {
            formatable.connect()
            // Formats without writing a first message.
            formatable.format(null)
            "Formatted."
        } finally {
            runCatching { formatable.close() }
        }
    }

    fun lock(tag: Tag): String {
        val ndef = Ndef.get(tag) ?: return "This tag has no NDEF data to lock."
        return try {
            ndef.connect()
            // Checks run in order: already read-only, then unsupported, then the lock attempt
            // itself. makeReadOnly returning false gives the refusal text, and the lock cannot be
            // undone.
            when {
                !ndef.isWritable -> "Already locked."
                !ndef.canMakeReadOnly() -> "This tag type can't be locked."
                ndef.makeReadOnly() -> "Locked permanently."
                else -> "The tag refused to lock."
            }
        } finally {
            runCatching { ndef.close() }
        }
    }
}
