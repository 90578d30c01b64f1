/*
 * One journal line written by a LOG_ENTRY action: when it happened, what happened, an optional
 * note and the name of the macro that recorded it.
 */
package dev.lanneren

import org.json.JSONObject

class JournalEntry(
    val time: Long,
    val label: String,
    val note: String,
    val macro: String,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("time", time)
        put("label", label)
        put("note", note)
        put("macro", macro)
    }

    companion object {
        fun fromJson(o: JSONObject) = JournalEntry(
            o.optLong("time"), o.optString("label"), o.optString("note"), o.optString("macro"),
        )
    }
}
