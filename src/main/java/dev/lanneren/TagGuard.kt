/*
 * Tracks per-UID hold deadlines in memory under the object's lock: a hold lasts one minute,
 * release resets the deadline to a grace period, and isHeld drops expired entries.
 */
package dev.lanneren

import java.util.HashMap

/**
 * In-memory holds on tag UIDs: a held UID counts as held until its deadline
 * passes, after which the hold is dropped.
 */
object TagGuard {
    private val until = HashMap<String, Long>()
    private const val MILLIS_IN_MINUTE = 60_000L

    @Synchronized fun holdUntilRemoved(uid: String) { until[uid] = System.currentTimeMillis() + MILLIS_IN_MINUTE }

    @Synchronized fun release(uid: String, graceMs: Long) {
        until[uid] = System.currentTimeMillis() + graceMs
    }

    @Synchronized fun isHeld(uid: String): Boolean {
        val u = until[uid] ?: return false
        // Strict comparison: a UID still counts as held at the exact deadline.
        if (System.currentTimeMillis() > u) { until.remove(uid); return false }
        return true
    }
}
