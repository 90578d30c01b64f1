/*
 * Defines the catalogue of macro action types. Each ActionSpec pairs a type key and a title with
 * its input fields and a lambda that turns saved parameters into a one-line summary. Callers can
 * group specs through categories, show a line from descriptions, and check entered values with
 * validate. summary finds the spec for an Action's type and runs its lambda over that Action's
 * params. Every lookup goes by the type string, so the keys used in all, categories and
 * descriptions have to match exactly. An Action whose type is not in all gets fallback text rather
 * than an error.
 */
package dev.lanneren

/**
 * Everything here is held in vals and built once when the object first loads, so callers need no
 * setup and can call its functions in any order.
 */
object Specs {

    // The upper bound for a Wait step, in seconds (24 hours).
    const val MAX_WAIT_SEC = 86_400.0

    /**
     * These tokens are plain strings. This object only offers them and mentions them in help text,
     * and no summary expands them. A message like "At {time}" therefore shows up in its summary
     * exactly as typed.
     */
    val PLACEHOLDERS = listOf("{time}", "{date}", "{location}", "{battery}", "{tag}", "{macro}")
    // Help text for the free-text fields that accept {placeholders}.
    const val PLACEHOLDER_HINT = "Tap a button below to insert live values. {location} becomes a map link to where you are."

    val all: List<ActionSpec> = listOf(

        // ───────────────── Messages & calls ─────────────────
        ActionSpec("SIGNAL", "Send a Signal message", listOf(
            Field("contact", "Chat name", FieldKind.CONTACT_NAME, required = true,
                help = "Exactly as it appears in your Signal chat list. Choosing a contact fills in the name from your phone's contacts, which Signal normally uses. Pinning the chat makes it easier to find."),
            Field("message", "Message", FieldKind.MULTILINE, required = true,
                help = PLACEHOLDER_HINT)
        )) { p -> "Signal to ${p["contact"].orEmpty()}: \"${short(p["message"].orEmpty())}\"" },

        ActionSpec("WHATSAPP", "Send a WhatsApp message", listOf(
            Field("phone", "Phone number", FieldKind.PHONE, required = true,
                help = "International format with the country code, like +44 7700 900123. Choosing a contact adds the country code for you."),
            Field("message", "Message", FieldKind.MULTILINE, required = true,
                help = PLACEHOLDER_HINT)
        )) { p -> "WhatsApp to ${p["phone"].orEmpty()}: \"${short(p["message"].orEmpty())}\"" },

        ActionSpec("WHATSAPP_LIVE", "Share live location on WhatsApp", listOf(
            Field("phone", "Phone number", FieldKind.PHONE, required = true,
                help = "International format with the country code, like +44 7700 900123. Choosing a contact adds the country code for you."),
            Field("duration", "Share for", FieldKind.CHOICE, default = "1h", options = listOf("15m" to "15 minutes", "1h" to "1 hour", "8h" to "8 hours")),
            Field("comment", "Comment (optional)", FieldKind.TEXT,
                help = "WhatsApp needs location permission granted beforehand; the macro can't answer a permission prompt. $PLACEHOLDER_HINT")
        )) { p ->
            val d = when (p["duration"].orEmpty()) { "15m" -> "15 min"; "8h" -> "8 h"; else -> "1 h" }
            "Live location to ${p["phone"].orEmpty()} for $d"
        },

        ActionSpec("SMS", "Send a text message (SMS)", listOf(
            Field("number", "Phone number", FieldKind.PHONE, required = true, help = "Choosing a contact fills this in."),
            Field("message", "Message", FieldKind.MULTILINE, required = true, help = PLACEHOLDER_HINT),
            Field("mode", "How", FieldKind.CHOICE, default = "send", options = listOf(
                "send" to "Send it straight away (asks for SMS permission once)",
                "compose" to "Open my messaging app with it ready, and I'll press send"),
                help = "Your carrier's normal text rates apply.")
        )) { p -> "${if (p["mode"] == "compose") "Draft SMS" else "SMS"} to ${p["number"].orEmpty()}: " +
                "\"${short(p["message"].orEmpty())}\"" },

        ActionSpec("CALL", "Call a number", listOf(
            Field("number", "Phone number", FieldKind.PHONE, required = true, help = "Choosing a contact fills this in."),
            Field("mode", "How", FieldKind.CHOICE, default = "call", options = listOf(
                "call" to "Start the call straight away (asks for phone permission once)",
                "dial" to "Open the dialer with the number, and I'll press call"))
        )) { p -> "${if (p["mode"] == "dial") "Dial " else "Call "}${p["number"].orEmpty()}" },

        ActionSpec("DIRECTIONS", "Directions to a place", listOf(
            Field("place", "Destination", FieldKind.TEXT, required = true,
                help = "An address, a place name, or coordinates like 51.5007, -0.1246."),
            Field("app", "Open in", FieldKind.CHOICE, default = "google", options = listOf(
                "google" to "Google Maps, with turn-by-turn directions",
                "any" to "Any maps app (shows the place; you start navigation)")),
            Field("travel", "Travel by", FieldKind.CHOICE, default = "driving",
                options = listOf("driving" to "Car", "walking" to "Walking", "bicycling" to "Bike", "transit" to "Public transport"),
                help = "Used by Google Maps only.")
        )) { p -> "Directions to ${short(p["place"].orEmpty())}" },

        ActionSpec("LOG_ENTRY", "Record it in the journal", listOf(
            Field("label", "What happened", FieldKind.TEXT, required = true,
                help = "For example: Fed the cat, Took medication, Arrived at work. The Journal shows the last time each one happened."),
            Field("note", "Note (optional)", FieldKind.TEXT, help = PLACEHOLDER_HINT)
        )) { p -> "Journal: ${short(p["label"].orEmpty())}" },

        ActionSpec("WAIT", "Wait", listOf(
            Field("seconds", "Seconds", FieldKind.NUMBER, default = "2", required = true, min = 0.0, max = MAX_WAIT_SEC)
        )) { p ->
            (p["seconds"].orEmpty().toDoubleOrNull()?.takeIf { it >= 60 }
                ?.let { "Wait ${Waits.formatDuration(it.toLong())}" })
                ?: "Wait ${p["seconds"].orEmpty()} s"   // short waits lose nothing to rounding: keep them exact
        },

        ActionSpec("LAUNCH_APP", "Open an app", listOf(
            Field("package", "App", FieldKind.APP, required = true)
        )) { p -> "Open ${p["appLabel"].orEmpty().ifEmpty { p["package"].orEmpty() }}" },

        ActionSpec("OPEN_URL", "Open a link", listOf(
            Field("url", "Link", FieldKind.TEXT, required = true,
                help = "https://…, tel:…, mailto:…, geo:… The app that opens it does any network access.")
        )) { p -> "Open ${short(p["url"].orEmpty())}" },

        // ───────────────── Device control ─────────────────
        ActionSpec("TORCH", "Flashlight", listOf(
            Field("mode", "Flashlight", FieldKind.CHOICE, default = "toggle",
                options = listOf("on" to "Turn on", "off" to "Turn off", "toggle" to "Toggle"))
        )) { p -> "Flashlight ${p["mode"].orEmpty()}" },

        ActionSpec("VIBRATE", "Vibrate", listOf(
            Field("ms", "Milliseconds", FieldKind.NUMBER, default = "300", required = true, min = 1.0, max = 10000.0)
        )) { p -> "Vibrate ${p["ms"].orEmpty()} ms" },

        ActionSpec("TOAST", "Show a short on-screen message", listOf(
            Field("text", "Text", FieldKind.MULTILINE, required = true, help = PLACEHOLDER_HINT)
        )) { p -> "Show \"${short(p["text"].orEmpty())}\"" },

        ActionSpec("SPEAK", "Speak text aloud", listOf(
            Field("text", "Text", FieldKind.MULTILINE, required = true, help = PLACEHOLDER_HINT)
        )) { p -> "Say \"${short(p["text"].orEmpty())}\"" },

        ActionSpec("MEDIA_VOLUME", "Set a volume", listOf(
            Field("stream", "Which volume", FieldKind.CHOICE, default = "music", options = listOf(
                "music" to "Media", "ring" to "Ringtone", "notification" to "Notifications",
                "alarm" to "Alarms", "call" to "Calls")),
            Field("percent", "Volume (%)", FieldKind.NUMBER, default = "50", required = true, min = 0.0, max = 100.0,
                help = "Turning ringtone or notifications to 0 needs Do Not Disturb access.")
        )) { p -> "${streamName(p["stream"].orEmpty())} volume ${p["percent"].orEmpty()}%" },

        ActionSpec("RINGER", "Ringer mode", listOf(
            Field("mode", "Mode", FieldKind.CHOICE, default = "vibrate",
                options = listOf("normal" to "Sound", "vibrate" to "Vibrate", "silent" to "Silent"),
                help = "Switching to or from Silent needs Do Not Disturb access (Settings tab).")
        )) { p -> "Ringer: ${p["mode"].orEmpty()}" },

        ActionSpec("BRIGHTNESS", "Screen brightness", listOf(
            Field("mode", "Mode", FieldKind.CHOICE, default = "level", options = listOf(
                "level" to "Set a level (turns off adaptive brightness)",
                "auto" to "Adaptive brightness on")),
            Field("percent", "Level (%)", FieldKind.NUMBER, default = "50", required = true, min = 1.0, max = 100.0,
                help = "Needs \"Modify system settings\" (Settings tab). Android's slider isn't linear, so 50% here may not sit halfway along it.")
        )) { p -> if (p["mode"] == "auto") "Adaptive brightness on" else "Brightness ${p["percent"].orEmpty()}%" },

        ActionSpec("SCREEN_TIMEOUT", "Screen timeout", listOf(
            Field("seconds", "Turn the screen off after", FieldKind.CHOICE, default = "60",
                options = listOf("15" to "15 seconds", "30" to "30 seconds", "60" to "1 minute", "120" to "2 minutes",
                    "300" to "5 minutes", "600" to "10 minutes", "1800" to "30 minutes"),
                help = "Needs \"Modify system settings\" (Settings tab).")
        )) { p -> "Screen timeout ${p["seconds"].orEmpty()} s" },

        ActionSpec("AUTO_ROTATE", "Auto-rotate", listOf(
            Field("mode", "Auto-rotate", FieldKind.CHOICE, default = "toggle",
                options = listOf("on" to "Turn on", "off" to "Turn off", "toggle" to "Toggle"),
                help = "Needs \"Modify system settings\" (Settings tab).")
        )) { p -> "Auto-rotate ${p["mode"].orEmpty()}" },

        ActionSpec("MEDIA_CONTROL", "Media control", listOf(
            Field("key", "Button", FieldKind.CHOICE, default = "playpause", options = listOf(
                "playpause" to "Play / pause", "play" to "Play", "pause" to "Pause",
                "next" to "Next track", "previous" to "Previous track", "stop" to "Stop"),
                help = "Goes to whichever app is playing or last played media.")
        )) { p -> "Media: ${p["key"].orEmpty()}" },

        ActionSpec("SETTINGS_PANEL", "Show a settings panel", listOf(
            Field("panel", "Panel", FieldKind.CHOICE, default = "wifi", options = listOf(
                "wifi" to "Wi-Fi", "internet" to "Internet (Wi-Fi and mobile data)",
                "nfc" to "NFC", "volume" to "Volume", "bluetooth" to "Bluetooth settings"),
                help = "Android doesn't let apps switch Wi-Fi or Bluetooth themselves, so this opens the control for you to tap.")
        )) { p -> "Show ${p["panel"].orEmpty()} panel" },

        ActionSpec("LOCK_SCREEN", "Lock the screen", emptyList()) { "Lock the screen" },

        ActionSpec("CLIPBOARD", "Copy text to the clipboard", listOf(
            Field("text", "Text", FieldKind.MULTILINE, required = true, help = PLACEHOLDER_HINT)
        )) { p -> "Copy \"${short(p["text"].orEmpty())}\"" },

        // ───────────────── Alarms & timers ─────────────────
        ActionSpec("ALARM", "Set an alarm", listOf(
            Field("time", "Time", FieldKind.TIME, required = true, default = "07:00"),
            Field("label", "Label", FieldKind.TEXT)
        )) { p ->
            val t = p["time"].orEmpty().ifEmpty {
                "%d:%02d".format(
                    p["hour"].orEmpty().toDoubleOrNull()?.toInt() ?: 0,
                    p["minute"].orEmpty().toDoubleOrNull()?.toInt() ?: 0
                )
            }
            // Say which alarm it is: ten morning alarms all read "Alarm at 07:00" otherwise.
            val label = p["label"].orEmpty()
            // When time is empty, the hour and minute params are truncated to whole numbers, so
            // hour "7.9" with minute "5" gives "7:05". The hour gets no leading zero. A label of
            // only spaces counts as blank, so the plain form is used. The label is not passed
            // through short, so a long label appears whole, as in "Alarm at 07:00 (Gym)".
            if (label.isBlank()) "Alarm at $t" else "Alarm at $t ($label)"
        },

        ActionSpec("TIMER", "Start a timer", listOf(
            Field("seconds", "Seconds", FieldKind.NUMBER, default = "300", required = true, min = 1.0, max = MAX_WAIT_SEC),
            Field("label", "Label", FieldKind.TEXT)
        )) { p -> "Timer ${p["seconds"].orEmpty()} s" },

        ActionSpec("DND", "Do Not Disturb", listOf(
            Field("mode", "Mode", FieldKind.CHOICE, default = "priority", options = listOf(
                "off" to "Off (allow everything)", "priority" to "Priority only",
                "alarms" to "Alarms only", "none" to "Total silence"))
        )) { p -> "Do Not Disturb: ${p["mode"].orEmpty()}" },

        ActionSpec("RUN_MACRO", "Run another macro", listOf(
            Field("macro", "Macro", FieldKind.MACRO, required = true)
        )) { p -> "Run macro \"${p["macroName"].orEmpty().ifEmpty { "?" }}\"" }
    )

    /** How the actions are grouped, in order. */
    val categories: List<Pair<String, List<String>>> = listOf(
        "Messages and calls" to listOf("SIGNAL", "WHATSAPP", "WHATSAPP_LIVE", "SMS", "CALL"),
        "Sound and Do Not Disturb" to listOf("RINGER", "DND", "MEDIA_VOLUME", "MEDIA_CONTROL"),
        "Screen and device" to listOf("BRIGHTNESS", "SCREEN_TIMEOUT", "AUTO_ROTATE",
            "TORCH", "LOCK_SCREEN", "SETTINGS_PANEL"),
        "Apps, links and places" to listOf("LAUNCH_APP", "OPEN_URL", "DIRECTIONS"),
        "Time" to listOf("ALARM", "TIMER", "WAIT"),
        "Feedback and notes" to listOf("TOAST", "SPEAK", "VIBRATE", "CLIPBOARD", "LOG_ENTRY"),
        "Macros" to listOf("RUN_MACRO")
    )

    // A one-line description of each action type.
    val descriptions: Map<String, String> = mapOf(
        "SIGNAL" to "Types and sends a message in a Signal chat",
        "WHATSAPP" to "Sends a message to a phone number on WhatsApp",
        "WHATSAPP_LIVE" to "Starts sharing your live location in a WhatsApp chat",
        "SMS" to "Texts a number, or opens a ready-to-send message",
        "CALL" to "Phones a number, or opens it in the dialer",
        "RINGER" to "Sound, vibrate or silent",
        "DND" to "Priority only, alarms only, total silence, or off",
        "MEDIA_VOLUME" to "Media, ringtone, notification, alarm or call volume",
        "MEDIA_CONTROL" to "Play, pause, next or previous track",
        "BRIGHTNESS" to "A fixed level, or adaptive brightness",
        "SCREEN_TIMEOUT" to "How long before the screen turns off",
        "AUTO_ROTATE" to "Turn screen rotation on or off",
        "TORCH" to "Turn the flashlight on, off, or toggle it",
        "LOCK_SCREEN" to "Locks the phone immediately",
        "SETTINGS_PANEL" to "Pops up the Wi-Fi, internet, NFC or volume panel",
        "LAUNCH_APP" to "Opens any installed app",
        "OPEN_URL" to "Opens a web page or any link",
        "DIRECTIONS" to "Opens your maps app with directions",
        "ALARM" to "Adds an alarm to your clock app",
        "TIMER" to "Starts a countdown in your clock app",
        "WAIT" to "Pauses before the next action, for up to 24 hours (${MAX_WAIT_SEC.toLong()} seconds). " +
                "A minute or longer keeps counting while the phone sleeps or restarts",
        "TOAST" to "A brief message at the bottom of the screen",
        "SPEAK" to "Reads text out loud",
        "VIBRATE" to "A short buzz, to confirm the tap",
        "CLIPBOARD" to "Puts text on the clipboard, ready to paste",
        "LOG_ENTRY" to "Notes the time something happened, for check-ins and habits",
        "RUN_MACRO" to "Runs all the actions of another macro"
    )

    /**
     * A linear scan over all that returns the first spec whose type equals the given string
     * exactly, matching case. It returns null when none does.
     */
    fun of(type: String): ActionSpec? = all.firstOrNull { it.type == type }

    /**
     * Summaries are built from stored params without running validate, so each lambda must cope
     * with empty or malformed values. An unrecognised type such as "FOO" gives "Unknown action
     * FOO" and does not throw.
     */
    fun summary(a: Action): String =
        of(a.type)?.summary?.invoke(a.params)
            ?: "Unknown action ${a.type}"

    /**
     * Maps the MEDIA_VOLUME stream keys to display names. Anything unrecognised, including "music"
     * and the empty string, gives "Media", which matches that field's default. For example, stream
     * "alarm" with percent "30" summarises as "Alarm volume 30%".
     */
    fun streamName(s: String) = when (s) {
        "ring" -> "Ringtone"; "notification" -> "Notification"; "alarm" -> "Alarm"; "call" -> "Call"; else -> "Media"
    }
    /**
     * Truncates so the result never exceeds n characters including the ellipsis. With n = 40, a
     * 45-character string becomes its first 39 characters plus "…". A string of exactly 40
     * characters is returned unchanged.
     */
    private fun short(s: String, n: Int = 40) = if (s.length > n) s.take(n - 1) + "…" else s

    /** Returns an error message if values fail validation, else null. */
    fun validate(spec: ActionSpec, values: Map<String, String>): String? {
        // Fields are checked in declaration order, and the first failure returns at once, so the
        // user sees one message at a time. Entries in values whose keys are not fields of this
        // spec are never looked at.
        for (f in spec.fields) {
            // A missing key is treated as empty, and trimming makes a whitespace-only entry count
            // as empty too. Only this local copy is trimmed; the map passed in is left as it was.
            val v = values[f.key].orEmpty().trim()
            // Defaults are not applied here, so a required field that has a default still fails if
            // values lacks its key. An optional field left empty skips all the checks below, since
            // each of them requires a non-empty value.
            if (f.required && v.isEmpty()) return "\"${f.label}\" is required."
            // The accepted time format is whatever Runner.parseHm accepts; a null result from it
            // means the value is rejected.
            if (f.kind == FieldKind.TIME && v.isNotEmpty() && Runner.parseHm(v) == null)
                return "\"${f.label}\" must be a time like 07:30."
            // This check matches on the key name, not on the field kind, so it covers every field
            // keyed "number" (here SMS and CALL). It counts digits only and ignores any other
            // characters: "1-1-2" passes, while "12" fails.
            if (f.key == "number" && v.isNotEmpty() && v.count { it.isDigit() } < 3)
                return "Enter a phone number."
            // This check covers fields keyed "phone" (WHATSAPP and WHATSAPP_LIVE). The digit count
            // must fall within 7 to 15 inclusive, and the plus sign, spaces and dashes are
            // ignored. "+44 7700 900123" has 12 digits, so it passes. The upper limit matches the
            // 15-digit maximum of E.164 numbers.
            if (f.key == "phone" && v.isNotEmpty() && v.count { it.isDigit() } !in 7..15)
                return "Enter the full number with the country code, like +44 7700 900123."
            // Only NUMBER fields are range-checked. The min and max of other kinds are never
            // consulted here.
            if (f.kind == FieldKind.NUMBER && v.isNotEmpty()) {
                val n = v.toDoubleOrNull() ?: return "\"${f.label}\" must be a number."
                // Both bounds are inclusive. A WAIT of 86400 passes and 86400.5 fails. A VIBRATE
                // of 0 gives "must be between 1 and 10000", with the bounds printed through fmt.
                if (n < f.min || n > f.max) return "\"${f.label}\" must be between ${fmt(f.min)} and ${fmt(f.max)}."
            }
        }
        // Reaching this line means every field passed, and null is the success signal.
        return null
    }

    /**
     * Whole values print without a trailing ".0": 100.0 prints as "100" and 0.5 prints as "0.5".
     * This keeps range messages readable.
     */
    private fun fmt(d: Double) = if (d == kotlin.math.floor(d)) d.toLong().toString() else d.toString()
}
