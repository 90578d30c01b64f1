/*
 * A run parked on a long wait: its own id, the macro name, every macro id it entered, the frames
 * to carry on from (innermost first), when to wake, what started it, the tag it came from, whether
 * a step had already failed, and the lines written so far. Round-trips through JSON for Store.
 */
package dev.lanneren

import org.json.JSONArray
import org.json.JSONObject

class ParkedRun(
    val id: String,
    val name: String,
    val macroIds: Set<String>,
    val frames: List<ParkedFrame>,
    val wakeAt: Long,
    val source: String,
    val tagUid: String?,
    val failed: Boolean,
    val lines: List<String>,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("macroIds", JSONArray().also { a -> macroIds.forEach { a.put(it) } })
        put("frames", JSONArray().also { a -> frames.forEach { a.put(it.toJson()) } })
        put("wakeAt", wakeAt)
        put("source", source)
        // A run that came from no tag stores no tagUid, and reads back as null.
        if (tagUid != null) put("tagUid", tagUid)
        put("failed", failed)
        put("lines", JSONArray().also { a -> lines.forEach { a.put(it) } })
    }

    companion object {
        fun fromJson(o: JSONObject): ParkedRun {
            val ids = o.optJSONArray("macroIds") ?: JSONArray()
            val frames = o.optJSONArray("frames") ?: JSONArray()
            val lines = o.optJSONArray("lines") ?: JSONArray()
            return ParkedRun(
                id = o.getString("id"),
                name = o.optString("name"),
                macroIds = (0 until ids.length()).map { ids.optString(it) }.toSet(),
                frames = (0 until frames.length()).map { ParkedFrame.fromJson(frames.getJSONObject(it)) },
                wakeAt = o.optLong("wakeAt"),
                source = o.optString("source"),
                tagUid = if (o.has("tagUid")) o.optString("tagUid") else null,
                failed = o.optBoolean("failed"),
                lines = (0 until lines.length()).map { lines.optString(it) },
            )
        }
    }
}
