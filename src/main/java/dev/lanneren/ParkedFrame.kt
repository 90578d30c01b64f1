/*
 * Holds a macro with next and depth integers and round-trips all three through JSON, nesting the
 * macro's own JSON under "macro".
 */
package dev.lanneren

import org.json.JSONObject

/** A paused macro run, serialisable to JSON. */
class ParkedFrame(
    val macro: Macro,
    val next: Int,
    val depth: Int,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("macro", macro.toJson())
        put("next", next)
        put("depth", depth)
    }

    companion object {
        /**
         * getJSONObject throws if "macro" is missing, while a missing next or depth reads as 0.
         */
        fun fromJson(o: JSONObject) = ParkedFrame(
            Macro.fromJson(o.getJSONObject("macro")),
            o.optInt("next"),
            o.optInt("depth"),
        )
    }
}
