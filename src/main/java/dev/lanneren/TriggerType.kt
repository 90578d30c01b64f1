/*
 * Names how a macro is started: by a token written on a tag, by a tag's UID, or by hand only.
 */
package dev.lanneren

enum class TriggerType { NFC_TOKEN, NFC_UID, MANUAL }
