/*
 * Holds one action's type, string parameters and enabled flag, and converts it to and from JSON,
 * with the params nested as a string-valued object.
 */
package dev.lanneren

import org.json.JSONObject

/** One unit of work a trigger performs. */
class Action(
    var type: String,
    val params: MutableMap<String, String> = mutableMapOf(),
    var enabled: Boolean = true
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("type", type)
        put("enabled", enabled)
        val po = JSONObject()
        for ((k, v) in params) po.put(k, v)
        put("params", po)
    }

    companion object {
        fun fromJson(o: JSONObject): Action {
            val p = mutableMapOf<String, String>()
            // A missing params object gives an empty map, and a missing enabled flag reads as
            // true.
            o.optJSONObject("params")?.let { po ->
                po.keys().forEach { k -> p[k] = po.optString(k) }
            }
            return Action(o.optString("type"), p, o.optBoolean("enabled", true))
        }
    }
}
