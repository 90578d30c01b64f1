/*
 * One finished run in the run log: when it ended, the macro's name, what started it, whether every
 * step went well, and the lines it wrote.
 */
package dev.lanneren

import org.json.JSONArray
import org.json.JSONObject

class LogEntry(
    val time: Long,
    val name: String,
    val source: String,
    val ok: Boolean,
    val lines: List<String>,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("time", time)
        put("name", name)
        put("source", source)
        put("ok", ok)
        put("lines", JSONArray().also { a -> lines.forEach { a.put(it) } })
    }

    companion object {
        fun fromJson(o: JSONObject): LogEntry {
            val a = o.optJSONArray("lines") ?: JSONArray()
            return LogEntry(o.optLong("time"), o.optString("name"), o.optString("source"), o.optBoolean("ok"),
                (0 until a.length()).map { a.optString(it) })
        }
    }
}
