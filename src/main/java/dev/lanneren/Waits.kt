/*
 * Schedules a wake alarm and shows an ongoing countdown notification for each parked run, both
 * keyed by the run's id. The alarm's broadcast PendingIntent takes its request code and data URI
 * from the id, so scheduling the same id again replaces the earlier alarm. clear cancels that
 * alarm and the notification posted under id.hashCode(). The Stop action targets the same receiver
 * with a different action, and formatDuration is an independent helper.
 */
package dev.lanneren

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import java.text.DateFormat

/**
 * Renders a running countdown for a parked macro run: a low-importance
 * ongoing notification with a self-updating chronometer (countdown), a Stop
 * action, and a timed wake alarm.
 *
 * The timed wake uses an exact alarm when exact alarms may be scheduled and
 * falls back to an inexact alarm otherwise.
 */
object Waits {

    private const val CHANNEL = "waits"
    const val ACTION_WAKE = "dev.lanneren.WAIT_WAKE"
    const val ACTION_STOP = "dev.lanneren.WAIT_STOP"

    /**
     * Before API 31 exact alarms need no grant, so this is true; from 31 it asks AlarmManager, and
     * a missing service counts as false.
     */
    fun canExact(ctx: Context): Boolean = if (Build.VERSION.SDK_INT >= 31) {
        ctx.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true
    } else true

    /**
     * The same action and id always give the same request code and URI, so the PendingIntent
     * matches across calls; FLAG_UPDATE_CURRENT reuses it instead of creating another.
     */
    private fun pending(ctx: Context, action: String, id: String): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, id.hashCode(),
            Intent(ctx, WaitReceiver::class.java).setAction(action)
                .setData(Uri.parse("lanneren://wait/$id")),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** Set the (idempotent, same-requestCode) timed wake + the ongoing notification. */
    fun schedule(ctx: Context, r: ParkedRun) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val pi = pending(ctx, ACTION_WAKE, r.id)
        try {
            // RTC_WAKEUP reads wakeAt as wall-clock epoch milliseconds.
            if (canExact(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, r.wakeAt, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, r.wakeAt, pi) // inexact fallback
        } catch (e: SecurityException) {
            // If the exact call is refused despite the check, the run still gets an inexact alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, r.wakeAt, pi)
        }
        notify(ctx, r)
    }

    /** Re-arm every still-parked run. */
    fun rescheduleAll(ctx: Context) {
        // Repeated calls replace alarms and notifications rather than adding them, because each id
        // maps to the same PendingIntent and notification id.
        Store.parked().forEach { schedule(ctx, it) }
    }

    fun clear(ctx: Context, id: String) {
        (ctx.getSystemService(AlarmManager::class.java))
            ?.cancel(pending(ctx, ACTION_WAKE, id))
        (ctx.getSystemService(NotificationManager::class.java))?.cancel(id.hashCode())
    }

    private fun notify(ctx: Context, r: ParkedRun) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists leaves it in place, so calling this on every
        // notify is acceptable.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Macro countdowns", NotificationManager.IMPORTANCE_LOW),
        )
        // open is null when the package has no launch activity, and the notification then has no
        // tap action.
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?.let { PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        val stop = Notification.Action.Builder(
            Icon.createWithResource(ctx, R.drawable.ic_launcher_foreground),
            "Stop", pending(ctx, ACTION_STOP, r.id),
        ).build()
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(r.name)
            .setContentText("Next step at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(r.wakeAt)}")
            .setWhen(r.wakeAt)
            .setShowWhen(true) // live countdown in the shade (counts DOWN to wakeAt)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(stop)
            .build()
        nm.notify(r.id.hashCode(), n)
    }

    /** Human-readable duration; seconds are only shown below one hour. */
    fun formatDuration(seconds: Long): String {
        // For 3725, h=1, m=2 and s=5, but seconds are dropped because h>0, giving "1 h 2 min"; 65
        // gives "1 min 5 s".
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        val parts = listOfNotNull(
            if (h > 0) "$h h" else null,
            if (m > 0) "$m min" else null,
            if (s > 0 && h == 0L) "$s s" else null,
        )
        // Zero produces no parts, so the fallback "0 s" is returned.
        return parts.joinToString(" ").ifEmpty { "0 s" }
    }
}
