/*
 * Receives the wake alarm and the notification's Stop action for parked runs; the run's id is the
 * last segment of the intent's lanneren://wait/<id> data. BOOT_COMPLETED needs no work here: the
 * broadcast starts the process, and App.onCreate re-arms every parked run.
 */
package dev.lanneren

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WaitReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.data?.lastPathSegment ?: return
        when (intent.action) {
            Waits.ACTION_WAKE -> {
                // Keeps the process alive until the resumed run has finished or parked again.
                val pending: PendingResult? = goAsync()
                Runner.resume(ctx, id) { pending?.finish() }
            }
            Waits.ACTION_STOP -> Runner.stopParked(ctx, id)
        }
    }
}
