/*
 * Holds one macro's settings and ordered action list and converts them to and from org.json
 * objects. toJson writes every field, with days sorted and each action nested as its own JSON, and
 * fromJson reads them back, using a default for each missing or unreadable key. deepCopy is simply
 * that round trip. The days set and actions list are mutable and are filled in place after
 * construction.
 */
package dev.lanneren

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single macro: a named, ordered program of [Action]s with a trigger and a safety policy.
 */
class Macro(
    var id: String = UUID.randomUUID().toString(),
    var name: String = "New macro",
    var enabled: Boolean = true,
    /** How it is started. */
    var trigger: TriggerType = TriggerType.NFC_TOKEN,
    /** Opaque NFC token written onto a tag. */
    var token: String = newToken(),
    /** Optional tag UID; empty when unset. */
    var tagUid: String = "",
    /** Ask the user for confirmation before running. */
    var askFirst: Boolean = false,
    /** Min seconds between two triggers of this macro. */
    var cooldownSec: Int = 3,
    /** Stop the program as soon as a step fails. */
    var stopOnError: Boolean = true,
    // ---- Time window and allowed days ----
    /** Use a daily time window. */
    var useTimeWindow: Boolean = false,
    var windowStart: String = "08:00",
    var windowEnd: String = "22:00",
    /** Allowed days of week, 1..7. Defaults to every day. */
    val days: MutableSet<Int> = mutableSetOf(1, 2, 3, 4, 5, 6, 7),
    /** The ordered program executed step by step. */
    val actions: MutableList<Action> = mutableListOf(),
) {
    /**
     * Keys here must match those read in fromJson; a key renamed on only one side loads as its
     * default.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("enabled", enabled)
        // Stored as the enum constant name, so renaming a TriggerType constant makes saved macros
        // load with MANUAL, because valueOf fails.
        put("trigger", trigger.name)
        put("token", token)
        put("tagUid", tagUid)
        put("askFirst", askFirst)
        put("cooldownSec", cooldownSec)
        put("stopOnError", stopOnError)
        put("useTimeWindow", useTimeWindow)
        put("windowStart", windowStart)
        put("windowEnd", windowEnd)
        // Sorted so the output is stable: a set holding 7, 1 and 3 is written as [1,3,7].
        put("days", JSONArray().also { a -> days.sorted().forEach { a.put(it) } })
        put("actions", JSONArray().also { a -> actions.forEach { a.put(it.toJson()) } })
    }

    /**
     * Copying through JSON leaves the copy sharing no set or list with this macro. The id and
     * token are carried over, not regenerated, and only what toJson writes is copied.
     */
    fun deepCopy(): Macro = fromJson(toJson())

    companion object {
        // Some defaults differ from the constructor's: a missing name becomes "Macro", and a
        // missing or unknown trigger becomes MANUAL because valueOf throws on it. A missing id
        // gets a fresh UUID.
        fun fromJson(o: JSONObject): Macro {
            // An empty or missing token is replaced with a new random one, so a loaded macro
            // always has a token.
            val m = Macro(
                id = o.optString("id", UUID.randomUUID().toString()),
                name = o.optString("name", "Macro"),
                enabled = o.optBoolean("enabled", true),
                trigger = runCatching { TriggerType.valueOf(o.optString("trigger")) }
                    .getOrDefault(TriggerType.MANUAL),
                token = o.optString("token", "").ifEmpty { newToken() },
                tagUid = o.optString("tagUid", ""),
                askFirst = o.optBoolean("askFirst", false),
                cooldownSec = o.optInt("cooldownSec", 3),
                stopOnError = o.optBoolean("stopOnError", true),
                useTimeWindow = o.optBoolean("useTimeWindow", false),
                windowStart = o.optString("windowStart", "08:00"),
                windowEnd = o.optString("windowEnd", "22:00"),
            )
            // "days" is a constructor property; only override it when the JSON carries one.
            o.optJSONArray("days")?.let { arr ->
                m.days.clear()
                // A non-numeric entry reads as 0, duplicates collapse in the set, and an empty
                // array leaves days empty.
                for (i in 0 until arr.length()) m.days.add(arr.optInt(i))
            }
            o.optJSONArray("actions")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped, and the remaining actions
                    // keep their order.
                    arr.optJSONObject(i)?.let { m.actions.add(Action.fromJson(it)) }
                }
            }
            return m
        }
    }
}
