/*
 * Helpers for upper-case hex encoding, random token creation and tag UID normalisation.
 */
package dev.lanneren

import java.security.SecureRandom
import java.util.Locale

/** Uppercase hex, two digits per byte. */
fun ByteArray.toHex(): String =
    joinToString("") { "%02X".format(it.toInt() and 0xFF) }

/** Random 16-byte token as hex. */
fun newToken(): String {
    val b = ByteArray(16)
    // Each call uses a fresh SecureRandom, and 16 bytes give a 32-character hex string.
    SecureRandom().nextBytes(b)
    return b.toHex()
}

/** Normalised tag UID: uppercase letters and digits only. */
fun normaliseUid(s: String): String =
    s.filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT)
