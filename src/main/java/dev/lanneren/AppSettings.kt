/*
 * Holds the global settings for the Signal and WhatsApp send actions: package names, on-screen
 * labels and ids written as comma-separated strings, behaviour flags, and timeouts. toJson writes
 * every field under its own name, and fromJson reads them back, using the constructor defaults for
 * missing keys. On load, blank package names fall back to the defaults, and the timeouts and the
 * settle delay are clamped to fixed ranges. Several WhatsApp label fields that still equal an
 * older English-only default are replaced with the current English-and-German default.
 */
package dev.lanneren

import org.json.JSONObject

/**
 * Global tunables for the messenger send actions, stored as JSON.
 */
class AppSettings(
    // ---- Signal ----
    var signalPackage: String = SIGNAL_PACKAGE,
    var sendLabels: String = "Send, Send message",
    var sendIds: String = "send_button, conversation_input_send_button",
    // ---- common ----
    var matchExact: Boolean = true,
    var backOutOfWrongChat: Boolean = true,
    var goHomeAfterSend: Boolean = false,
    var signalTimeoutSec: Int = 20,
    var launchSettleMs: Int = 1200,
    var toastOnError: Boolean = true,
    var toastOnSuccess: Boolean = false,

    var ignoreTagsWhileOpen: Boolean = true,

    // ---- WhatsApp ----
    var waPackage: String = WHATSAPP_PACKAGE,
    var waSendLabels: String = WA_SEND,
    var waSendIds: String = "send", // WhatsApp's send button resource id
    var waAttachLabels: String = WA_ATTACH,
    var waAttachIds: String = "input_attach_button",
    var waLocationLabels: String = WA_LOCATION,
    var waLiveLabels: String = WA_LIVE,
    var waDurationLabels: String = "15 minutes, 1 hour, 8 hours",
    var waDismissLabels: String = WA_DISMISS,
    var waLiveConfirm: String = WA_LIVE_CONFIRM,
    var waNotOnWhatsApp: String = "isn't on WhatsApp, is not on WhatsApp", // recipient not a WhatsApp user
    var waLiveTimeoutSec: Int = 40
) {
    /**
     * Keys here must match the names fromJson reads. A field added to the class needs a put here
     * and a read in fromJson, or it will not persist.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("signalPackage", signalPackage)
        put("sendLabels", sendLabels); put("sendIds", sendIds)
        put("matchExact", matchExact)
        put("backOutOfWrongChat", backOutOfWrongChat)
        put("goHomeAfterSend", goHomeAfterSend)
        put("signalTimeoutSec", signalTimeoutSec)
        put("launchSettleMs", launchSettleMs)
        put("toastOnError", toastOnError)
        put("toastOnSuccess", toastOnSuccess)
        put("ignoreTagsWhileOpen", ignoreTagsWhileOpen)
        put("waPackage", waPackage)
        put("waSendLabels", waSendLabels)
        put("waSendIds", waSendIds)
        put("waAttachLabels", waAttachLabels)
        put("waAttachIds", waAttachIds)
        put("waLocationLabels", waLocationLabels)
        put("waLiveLabels", waLiveLabels)
        put("waDurationLabels", waDurationLabels)
        put("waDismissLabels", waDismissLabels)
        put("waLiveConfirm", waLiveConfirm)
        put("waNotOnWhatsApp", waNotOnWhatsApp)
        put("waLiveTimeoutSec", waLiveTimeoutSec)
    }

    companion object {
        /**
         * These two package names serve as constructor defaults and as fallbacks when a saved
         * package name is missing or blank.
         */
        const val SIGNAL_PACKAGE = "org.thoughtcrime.securesms"
        const val WHATSAPP_PACKAGE = "com.whatsapp"
        // Bilingual defaults (English + German).
        const val WA_SEND = "Send, Senden"
        const val WA_ATTACH = "Attach, Anhängen"
        const val WA_LOCATION = "Location, Standort"
        const val WA_LIVE = "Share live location, Live-Standort teilen"
        /**
         * upgrade compares the whole trimmed string. A saved "OK, Continue, Got it" is therefore
         * not recognised as the old default and stays as saved.
         */
        const val WA_DISMISS = "Continue, OK, Got it, Weiter"
        const val WA_LIVE_CONFIRM = "Stop sharing, Teilen beenden"

        // Replaces a saved value that still equals an old default with the new default.
        private fun upgrade(saved: String, oldDefault: String, newDefault: String): String =
            if (saved.trim() == oldDefault) newDefault else saved

        /**
         * Each optX call falls back to the constructor default when the key is absent, so an empty
         * or older JSON object yields default settings. Clamping: a signalTimeoutSec of 3 becomes
         * 5, a launchSettleMs of 15000 becomes 10000, and a waLiveTimeoutSec of 200 becomes 180.
         * Migration: a saved waSendLabels of " Send " trims to "Send", matches the old default and
         * becomes "Send, Senden", while a customised value such as "Send it" is kept.
         */
        fun fromJson(o: JSONObject): AppSettings = AppSettings(
            signalPackage = o.optString("signalPackage", SIGNAL_PACKAGE).ifBlank { SIGNAL_PACKAGE },
            sendLabels = o.optString("sendLabels", "Send, Send message"),
            sendIds = o.optString("sendIds", "send_button, conversation_input_send_button"),
            matchExact = o.optBoolean("matchExact", true),
            backOutOfWrongChat = o.optBoolean("backOutOfWrongChat", true),
            goHomeAfterSend = o.optBoolean("goHomeAfterSend", false),
            signalTimeoutSec = o.optInt("signalTimeoutSec", 20).coerceIn(5, 120),
            launchSettleMs = o.optInt("launchSettleMs", 1200).coerceIn(0, 10000),
            toastOnError = o.optBoolean("toastOnError", true),
            toastOnSuccess = o.optBoolean("toastOnSuccess", false),
            ignoreTagsWhileOpen = o.optBoolean("ignoreTagsWhileOpen", true),
            waPackage = o.optString("waPackage", WHATSAPP_PACKAGE).ifBlank { WHATSAPP_PACKAGE },
            // defaults gained German; migrate the old monolingual value (e.g. "Send") on upgrade
            waSendLabels = upgrade(o.optString("waSendLabels", WA_SEND), "Send", WA_SEND),
            waSendIds = o.optString("waSendIds", "send"),
            waAttachLabels = upgrade(o.optString("waAttachLabels", WA_ATTACH), "Attach", WA_ATTACH),
            waAttachIds = o.optString("waAttachIds", "input_attach_button"),
            waLocationLabels = upgrade(o.optString("waLocationLabels", WA_LOCATION), "Location", WA_LOCATION),
            waLiveLabels = upgrade(o.optString("waLiveLabels", WA_LIVE), "Share live location", WA_LIVE),
            waDurationLabels = o.optString("waDurationLabels", "15 minutes, 1 hour, 8 hours"),
            waDismissLabels = upgrade(o.optString("waDismissLabels", WA_DISMISS), "Continue, OK, Got it", WA_DISMISS),
            waLiveConfirm = upgrade(o.optString("waLiveConfirm", WA_LIVE_CONFIRM), "Stop sharing", WA_LIVE_CONFIRM),
            waNotOnWhatsApp = o.optString("waNotOnWhatsApp", "isn't on WhatsApp, is not on WhatsApp"),
            waLiveTimeoutSec = o.optInt("waLiveTimeoutSec", 40).coerceIn(10, 180)
        )
    }
}
