/*
 * Runs macros by queueing each run or resume onto one worker thread, which performs a macro's
 * enabled actions in order and recurses into called macros. It then logs the outcome and may toast
 * it. A wait of a minute or more throws ParkSignal. The signal unwinds through every nested
 * execute call and collects one ParkedFrame per macro level, after which enqueue stores a
 * ParkedRun and schedules a wake-up through Waits. resume later replays those frames from their
 * saved positions. Callers stop work by setting cancelled flags and interrupting the worker under
 * runLock, and listeners hear of changes through onRunsChanged on the main thread.
 */
package dev.lanneren

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.AlarmClock
import android.provider.Settings
import android.telephony.SmsManager
import android.view.KeyEvent
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Runs macros one at a time on a single worker thread */
object Runner {

    /**
     * Main-thread handler shared by toast, changed, onMain and the onFinished callbacks, so the
     * worker never touches UI directly.
     */
    val main = Handler(Looper.getMainLooper())

    /**
     * Depth of the top macro is 0 and each RUN_MACRO adds one, and a call is refused at depth 5. A
     * chain can therefore hold the top macro plus five called ones, and only this bound stops
     * indirect loops such as A calling B calling A.
     */
    private const val MAX_DEPTH = 5

    /**
     * Failure reason shared by the three actions that write Settings.System values and check
     * Settings.System.canWrite first.
     */
    private const val NEED_WRITE_SETTINGS =
        "Needs \"Modify system settings\" permission (Settings tab)"

    /** Action types that open another app or screen. Android may block these silently when
     *  they are started from the background. */
    private val LAUNCH_ACTIONS = setOf(
        "LAUNCH_APP", "OPEN_URL", "ALARM", "TIMER", "SETTINGS_PANEL", "CALL", "DIRECTIONS", "SMS",
    )

    /** Waits shorter than this sleep on the worker thread, where Stop can interrupt them.
     *  Longer ones park the run until [Waits] wakes it. */
    private const val TIMED_WAIT_MIN_SEC = 60.0

    /**
     * One queued, running or resumed run. ids seeds macroIds, which execute extends with every
     * macro the run calls, so stopMacro also finds runs that only reach the macro through a nested
     * call.
     */
    private class Run(val name: String, ids: Set<String>) {
        /**
         * Set by stop from any thread. enqueue checks it before starting, and execute checks it
         * before each action, so a queued run never starts and a running one ends at the next
         * action boundary.
         */
        @Volatile var cancelled = false
        // grows while nested macros are entered, and is read by other threads
        val macroIds: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { addAll(ids) }
    }

    /**
     * One thread makes runs strictly sequential in the order enqueue was called, so only one run
     * at a time can be current.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Holds every run from enqueue until it ends or parks, running and queued alike. Copy-on-write
     * lets the UI and stop paths iterate while the worker adds and removes entries.
     */
    private val runs = CopyOnWriteArrayList<Run>()

    // the current run and its worker thread are set and cleared together under this lock
    private val runLock = Any()
    /**
     * Volatile so runningName and execute can read it without taking runLock. It is written only
     * inside runLock together with worker.
     */
    @Volatile private var current: Run? = null
    /**
     * Read and written only under runLock, so stop can never interrupt a thread that has already
     * moved on to another run.
     */
    private var worker: Thread? = null

    /** Fired on the main thread whenever the set of running, queued or parked runs changes */
    var onRunsChanged: (() -> Unit)? = null

    /** Thrown to park a run for [seconds]. Each macro it passes on the way out adds the frame
     *  to carry on from. */
    private class ParkSignal(val seconds: Long) : Throwable(null, null, false, false) {
        /**
         * Filled from the inside out: the macro holding the wait adds its frame first and each
         * caller appends its own as the signal passes, so the outermost macro ends up last.
         */
        val frames: MutableList<ParkedFrame> = mutableListOf()
        /**
         * Set when any macro level the signal passed had already had a failed action, so the
         * verdict survives the park.
         */
        var failed = false
    }

    /**
     * Null between runs, even when runs are still queued.
     */
    fun runningName(): String? = current?.name

    /**
     * True while anything is queued or running. Parked runs are not in runs, so they do not count.
     */
    fun isBusy(): Boolean = runs.isNotEmpty()

    /**
     * Queued runs only: every entry except the one currently on the worker.
     */
    fun waitingCount(): Int = runs.count { it !== current }

    /** Cancels every queued run and interrupts the one that is running */
    fun stopAll() { for (run in runs) stop(run) }

    /**
     * Stops live runs whose macroIds include id, whether the macro was started directly or called
     * from another macro, and also cancels parked runs that involve it.
     */
    fun stopMacro(ctx: Context, id: String) {
        for (run in runs.filter { id in it.macroIds }) stop(run)
        // Store.parked() is evaluated once into a filtered list before stopParked removes entries
        // from the store.
        for (run in Store.parked().filter { id in it.macroIds }) stopParked(ctx, run.id)
    }

    /** Cancels a macro that is waiting to wake up: its wake-up is cleared and it is logged as
     *  stopped. */
    fun stopParked(ctx: Context, id: String) {
        // takeParked removing the entry makes this a no-op if the run was already resumed or
        // stopped.
        val parked = Store.takeParked(id) ?: return
        // Clears the scheduled wake-up so resume is not triggered for a run that no longer exists.
        Waits.clear(ctx.applicationContext, id)
        // The entry is always logged as unsuccessful, and its earlier lines are kept so the log
        // shows how far it got.
        Store.addLog(LogEntry(System.currentTimeMillis(), parked.name, parked.source, false,
            parked.lines + "Stopped before it finished"))
        changed()
    }

    /**
     * The flag is set even for a queued run so it is skipped when its turn comes. Only the current
     * run is interrupted, which wakes it from sleeps or from onMain.
     */
    private fun stop(run: Run) {
        synchronized(runLock) {
            run.cancelled = true
            if (current === run) worker?.interrupt()
        }
    }

    /**
     * Posted rather than called directly, so the listener always runs on the main thread whichever
     * thread changed the runs.
     */
    private fun changed() { main.post { onRunsChanged?.invoke() } }

    /** Why a macro may not run right now, or null if it may. */
    fun constraintProblem(m: Macro): String? {
        // Checks are applied in order and the first problem found is the one reported.
        if (!m.enabled) return "Macro is turned off"
        val now = Calendar.getInstance()
        val day = now.get(Calendar.DAY_OF_WEEK)
        // m.days holds Calendar day numbers, where Sunday is 1, matching what dayName expects.
        if (day !in m.days) return "Not set to run on ${dayName(day)}"
        if (m.useTimeWindow) {
            // Minutes since midnight, for example 14:05 gives 845.
            val minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
            val from = parseHm(m.windowStart)
            val until = parseHm(m.windowEnd)
            // A window that fails to parse, or one whose start equals its end, applies no
            // restriction.
            if (from != null && until != null && from != until) {
                // The end minute is exclusive. For 22:00–06:00, from is 1320 and until is 360, so
                // the window wraps and inside means minutes < 360 or minutes >= 1320. At 05:59
                // (359) the macro runs; at 06:00 (360) it does not.
                val inside = if (from < until) minutes in from until until
                else minutes !in until until from
                if (!inside)
                    return "Outside the allowed time (${m.windowStart}–${m.windowEnd})"
            }
        }
        if (m.cooldownSec > 0) {
            // Time since Store.lastRun in milliseconds. A negative value, such as after the clock
            // moved back, falls outside the range and does not block.
            val ago = System.currentTimeMillis() - Store.lastRun(m.id)
            // With a cooldown of 30, any run within the last 0–29,999 ms is refused.
            if (ago in 0 until m.cooldownSec * 1000L)
                return "Ran less than ${m.cooldownSec} s ago (cooldown)"
        }
        return null
    }

    /** "08:30" to minutes past midnight, or null if it isn't a time of day */
    fun parseHm(s: String): Int? {
        // Leading and trailing spaces are tolerated. Seconds ("08:30:00") or a missing colon give
        // a part count other than 2 and so return null.
        val parts = s.trim().split(":")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        // Out-of-range parts return null rather than wrapping, so "24:00" or "8:60" are rejected.
        // "08:30" gives 8*60+30 = 510.
        return if (h in 0..23 && m in 0..59) h * 60 + m else null
    }

    /** A day name for messages from a [Calendar] day of the week, or "?" when out of range. */
    fun dayName(calendarDay: Int): String {
        // Calendar.SUNDAY is 1, so the day number minus one indexes this list and 1 gives
        // "Sunday".
        val names = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
        return names.getOrElse(calendarDay - 1) { "?" }
    }

    /** Queues [macro]. If another run is active, says that this one will run after it. */
    fun run(
        ctx: Context,
        macro: Macro,
        source: String,
        tagUid: String?,
        checkConstraints: Boolean,
        onFinished: (() -> Unit)? = null,
    ) {
        // The application context is kept so the queued work does not hold on to an activity or
        // service.
        val app = ctx.applicationContext
        // The first entry in runs is the oldest one still pending, which is normally the one on
        // the worker. The message is toasted before this run is added.
        runs.firstOrNull()?.let { running ->
            toast(app, "${macro.name} will run after ${running.name} finishes. You can stop that on the Macros tab.")
        }
        // The run starts with an empty line list and no earlier failure. Constraints are checked
        // only when the caller asks, and a fresh run starts at depth 0.
        enqueue(app, Run(macro.name, setOf(macro.id)), source, tagUid, mutableListOf(), false, onFinished) { lines ->
            execute(app, macro, source, tagUid, checkConstraints, 0, lines)
        }
    }

    /** Carry on a macro that was parked on a wake-up alarm, from the line it waits on. */
    fun resume(ctx: Context, id: String, onFinished: (() -> Unit)? = null) {
        val app = ctx.applicationContext
        // If the parked run was already resumed or stopped, the caller still gets onFinished, on
        // the main thread as usual.
        val parked = Store.takeParked(id) ?: kotlin.run {
            onFinished?.let { main.post { it() } }
            return
        }
        // The run is being resumed now, so its scheduled wake-up is no longer needed
        Waits.clear(app, id)

        // Copied so the late notice and warning can be appended to the earlier lines.
        val lines = parked.lines.toMutableList()
        // Seconds past the planned wake time. Two minutes or more late, for example 300 s, adds a
        // line with the formatted delay.
        val lateBy = (System.currentTimeMillis() - parked.wakeAt) / 1000
        if (lateBy >= 120) {
            lines.add("Continued ${Waits.formatDuration(lateBy)} late (the phone was off, or Android delayed it)")
        }

        // Warn once if any of the remaining steps opens another app
        val later = parked.frames.sumOf { frame ->
            frame.macro.actions.drop(frame.next).count { it.enabled && it.type in LAUNCH_ACTIONS }
        }
        // Counts enabled launch-type actions still to come across all frames, each from its saved
        // next index.
        if (later > 0 && !canLaunchFromBackground(app)) {
            lines.add("Warning: Android usually blocks opening other apps after a long wait unless LanneRen has " +
                "\"Display over other apps\" (see the Settings tab). Blocked launches are silent, so the steps below " +
                "may still say OK.")
        }

        // Carries the stored macroIds, so stopMacro still finds this run through any macro it had
        // entered, and parked.failed, so a failure before the park still spoils the final verdict.
        enqueue(app, Run(parked.name, parked.macroIds), parked.source, parked.tagUid, lines, parked.failed,
            onFinished) { lines2 ->
            var allHappy = true
            // Frames run from the innermost macro out. Each continues after the action where it
            // stopped, with constraints skipped and its original depth kept, so the MAX_DEPTH
            // count still holds.
            parked.frames.forEachIndexed { index, frame ->
                try {
                    if (!execute(app, frame.macro, parked.source, parked.tagUid, false, frame.depth, lines2, frame.next)) {
                        // A failed frame makes the whole resume unsuccessful even if no frame
                        // stops the run.
                        allHappy = false
                        // Callers sit after the frames they called, so the next frame decides
                        // whether a failed nested macro stops the run
                        if (parked.frames.getOrNull(index + 1)?.macro?.stopOnError == true) {
                            lines2.add("Stopped because \"Stop at the first failed action\" is on")
                            // Returns false from the enqueue lambda, skipping all outer frames.
                            return@enqueue false
                        }
                    }
                } catch (signal: ParkSignal) {
                    // If a resumed frame parks again, its new frames already fill the signal, so
                    // only the outer frames not yet resumed are appended to keep the inside-out
                    // order.
                    signal.frames.addAll(parked.frames.drop(index + 1))
                    if (!allHappy) signal.failed = true
                    throw signal
                }
            }
            // Reached only when every frame ran to its end without parking again.
            allHappy
        }
    }

    /** The queue shared by fresh runs and resumes. [work] runs on the single worker thread; the
     *  outcome is logged and toasted unless the run parked. */
    private fun enqueue(
        app: Context,
        run: Run,
        source: String,
        tagUid: String?,
        lines: MutableList<String>,
        failedEarlier: Boolean,
        onFinished: (() -> Unit)?,
        work: (MutableList<String>) -> Boolean,
    ) {
        // Added before the worker picks it up, so isBusy and waitingCount see queued runs at once.
        runs.add(run)
        changed()
        executor.execute {
            // current and worker are published together so stop always sees a matching pair.
            synchronized(runLock) { current = run; worker = Thread.currentThread() }
            changed()
            var happy = false
            var parked = false
            try {
                // A run stopped while it was queued takes the same path as one interrupted
                // mid-run.
                if (run.cancelled) throw InterruptedException()
                // Returns the combined verdict of the macro's actions. Any ParkSignal or
                // InterruptedException it throws lands in the catches below.
                happy = work(lines)
            } catch (e: InterruptedException) {
                lines.add("Stopped before it finished")
            } catch (p: ParkSignal) {
                // A run stopped while it was heading into a long wait ends instead of parking
                if (run.cancelled) lines.add("Stopped before it finished")
                else { park(app, run, p, source, tagUid, lines, failedEarlier); parked = true }
            } catch (e: Throwable) {
                // Any other error ends the run as unsuccessful, and the error type and message
                // become the last line, which the error toast then shows.
                lines.add("Stopped by an unexpected error: ${e.javaClass.simpleName}: ${e.message}")
            }
            // Thread.interrupted() clears the flag under the lock. A stop that arrives afterwards
            // finds current null and does not interrupt, so the next run cannot inherit a stale
            // interrupt.
            synchronized(runLock) {
                current = null
                worker = null
                // Clear an interrupt left by a stop so it doesn't reach the next run on this thread
                Thread.interrupted()
            }
            // Removed before logging, so listeners notified later no longer count this run, and a
            // parked run is now held only in the Store.
            runs.remove(run)

            // A parked run has not finished, so the verdict must not be logged as if it had
            if (!parked) {
                // A failure before a park, carried in failedEarlier, spoils an otherwise good
                // resumed run.
                val reallyHappy = happy && !failedEarlier
                // Each finished run, including stopped ones, gets one log entry with all its
                // lines.
                Store.addLog(LogEntry(System.currentTimeMillis(), run.name, source, reallyHappy, lines))
                // Runs the user stopped get no result toast
                val settings = Store.settings()
                // A cancelled run is still logged, but shows no result toast.
                if (!run.cancelled) {
                    // The last line is usually the most specific reason, such as a failed action
                    // or the stop notice.
                    if (!reallyHappy && settings.toastOnError) toast(app, "${run.name}: ${lines.lastOrNull() ?: "failed"}")
                    if (reallyHappy && settings.toastOnSuccess) toast(app, "${run.name}: done")
                }
            }
            // A second notification so listeners see that current has been cleared and the run has
            // left the list.
            changed()
            // onFinished is posted for every outcome, including a park, which is the only way a
            // caller learns the worker is free.
            onFinished?.let { main.post { it() } }
        }
    }

    /**
     * Turns a ParkSignal that reached the top of the run into a stored ParkedRun with its own
     * fresh id and a scheduled wake-up.
     */
    private fun park(
        app: Context,
        run: Run,
        p: ParkSignal,
        source: String,
        tagUid: String?,
        lines: List<String>,
        failedEarlier: Boolean,
    ) {
        // macroIds and lines are copied because the originals belong to the run that is ending.
        val parked = ParkedRun(
            id = UUID.randomUUID().toString(),
            name = run.name,
            macroIds = run.macroIds.toSet(),
            frames = p.frames,
            wakeAt = System.currentTimeMillis() + p.seconds * 1000,
            source = source,
            tagUid = tagUid,
            failed = failedEarlier || p.failed,
            lines = lines.toList(),
        )
        // The run is stored before the wake-up is scheduled, so it can already be found by the
        // time resume is triggered.
        Store.addParked(parked)
        Waits.schedule(app, parked)
        toast(app, "${run.name}: next step in ${Waits.formatDuration(p.seconds)}")
    }

    /**
     * Returns true if every action succeeded. Stops early only when the macro asks.
     * Set [start] to carry on from a parked line instead of the top.
     */
    @Throws(ParkSignal::class)
    private fun execute(
        ctx: Context,
        m: Macro,
        source: String,
        tagUid: String?,
        checkConstraints: Boolean,
        depth: Int,
        lines: MutableList<String>,
        start: Int = 0,
    ): Boolean {
        // Only fresh runs and nested calls check constraints. Resumes pass false.
        if (checkConstraints) {
            constraintProblem(m)?.let { why ->
                lines.add("Not run: $why")
                // A refused macro reports false, which makes a calling RUN_MACRO fail as well.
                return false
            }
        }
        // a called macro is recorded against the current run, so stopping it stops that run too
        current?.macroIds?.add(m.id)
        // A resume is the same run continuing, not a new run, so this is not counted twice
        if (start == 0) Store.markRun(m.id)
        // Counted over the whole macro, so the warning appears once at the top even when the
        // launches are spread out.
        val launches = m.actions.count { it.enabled && it.type in LAUNCH_ACTIONS }
        if (start == 0 && launches > 1 && !canLaunchFromBackground(ctx))
            lines.add("Warning: this macro opens another app $launches times. Android blocks all but the first " +
                "unless LanneRen has \"Display over other apps\" (see the Settings tab). Blocked launches are " +
                "silent, so the steps below may still say OK.")
        // A macro whose actions are all disabled fails rather than passing silently.
        if (start == 0 && m.actions.none { it.enabled }) {
            lines.add("This macro has no enabled actions")
            return false
        }

        var allHappy = true
        for ((index, a) in m.actions.withIndex()) {
            if (index < start || !a.enabled) continue
            // Cancellation is checked before each action. Actions already in progress are only cut
            // short where they sleep or wait on the main thread.
            if (current?.cancelled == true) throw InterruptedException()
            val what = Specs.summary(a)
            // The try expression yields perform's reason string, or the caught error's type and
            // message, with null meaning success.
            val failed = try {
                perform(ctx, m, a, tagUid, depth, lines)
            } catch (e: InterruptedException) {
                // Rethrown so a stop ends the run instead of being logged as one failed action.
                throw e
            } catch (p: ParkSignal) {
                // Only the macro that holds the wait action names it
                if (p.frames.isEmpty()) lines.add("Waiting: $what")
                // index + 1 makes the resume start after the wait action, or after the RUN_MACRO
                // whose callee parked. depth is stored so nested calls keep their limit.
                p.frames.add(ParkedFrame(m, index + 1, depth))
                // Failures seen before the wait travel with the signal, because this call never
                // returns a verdict.
                if (!allHappy) p.failed = true
                throw p
            } catch (e: Throwable) {
                "${e.javaClass.simpleName}: ${e.message}"
            }
            if (failed == null) {
                lines.add("OK: $what")
            } else {
                // With stopOnError off, later actions still run, but the macro returns false at
                // the end.
                lines.add("Failed: $what ($failed)")
                allHappy = false
                if (m.stopOnError) {
                    lines.add("Stopped because \"Stop at the first failed action\" is on")
                    return false
                }
            }
        }
        return allHappy
    }

    /** Returns null on success, otherwise a short reason */
    @Throws(ParkSignal::class)
    private fun perform(
        ctx: Context,
        m: Macro,
        a: Action,
        tagUid: String?,
        depth: Int,
        lines: MutableList<String>,
    ): String? {
        // Every value arrives as a string. performNum and performText convert them, and missing
        // keys fall back to defaults.
        val p = a.params
        return when (a.type) {
            "TOAST" -> {
                toast(ctx, performText(ctx, p, m, tagUid, "text"))
                null
            }

            "WAIT" -> {
                // Unparsable input means 1 second. The value is clamped to 0–86,400. For example,
                // 30 sleeps for 30,000 ms, 59.9 sleeps for 59,900 ms, and 90 throws
                // ParkSignal(90). toLong drops fractions of a parked wait, so 90.7 parks for 90 s.
                val seconds = performNum(p, "seconds", 1.0).coerceIn(0.0, Specs.MAX_WAIT_SEC)
                // Long waits park the run instead of holding the worker thread
                if (seconds < TIMED_WAIT_MIN_SEC) Thread.sleep((seconds * 1000).toLong())
                else throw ParkSignal(seconds.toLong())
                // Reached only after a short sleep. A long wait never returns here.
                null
            }

            "VIBRATE" -> {
                // Clamped to 1–10,000 ms, so 0 still gives a 1 ms pulse. The default is 300 ms.
                val ms = performNum(p, "ms", 300.0).toLong().coerceIn(1, 10000)
                // VibratorManager exists from API 31; older versions fetch Vibrator directly.
                val vibrator = if (Build.VERSION.SDK_INT >= 31)
                    ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
                else @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
                when {
                    vibrator == null -> "Vibration isn't available"
                    !vibrator.hasVibrator() -> "This phone can't vibrate"
                    else -> {
                        vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
                        Thread.sleep(ms) // keep the action's "done" meaning "finished"
                        null
                    }
                }
            }

            "SPEAK" -> Speaker.speak(ctx, performText(ctx, p, m, tagUid, "text"))

            "MEDIA_VOLUME" -> {
                // Each audio action returns a failure reason instead of throwing when the service
                // is absent.
                val am = ctx.getSystemService(AudioManager::class.java) ?: return "Audio isn't available"
                val stream = when (p["stream"]) {
                    "call" -> AudioManager.STREAM_VOICE_CALL
                    "ring" -> AudioManager.STREAM_RING
                    "alarm" -> AudioManager.STREAM_ALARM
                    "notification" -> AudioManager.STREAM_NOTIFICATION
                    else -> AudioManager.STREAM_MUSIC
                }
                // Unparsable or missing values mean 50%.
                val wanted = performNum(p, "percent", 50.0).coerceIn(0.0, 100.0)
                // The percentage is scaled to the stream's own range. With a maximum of 15, 50%
                // gives round(7.5) = 8.
                val level = Math.round(am.getStreamMaxVolume(stream) * wanted / 100.0).toInt()
                try {
                    am.setStreamVolume(stream, level, AudioManager.FLAG_SHOW_UI)
                    null
                } catch (e: SecurityException) {
                    // Some volume changes are refused without Do Not Disturb access
                    "Android refused: this change needs Do Not Disturb access (Settings tab)"
                }
            }

            "MEDIA_CONTROL" -> {
                val am = ctx.getSystemService(AudioManager::class.java) ?: return "Audio isn't available"
                val code = when (p["key"]) {
                    "play" -> KeyEvent.KEYCODE_MEDIA_PLAY
                    "pause" -> KeyEvent.KEYCODE_MEDIA_PAUSE
                    "stop" -> KeyEvent.KEYCODE_MEDIA_STOP
                    "next" -> KeyEvent.KEYCODE_MEDIA_NEXT
                    "previous" -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
                    else -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                }
                // A press needs both a down and an up event to count as one key press.
                am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                null
            }

            "RINGER" -> {
                val am = ctx.getSystemService(AudioManager::class.java) ?: return "Audio isn't available"
                val mode = when (p["mode"]) {
                    "silent" -> AudioManager.RINGER_MODE_SILENT
                    "normal" -> AudioManager.RINGER_MODE_NORMAL
                    else -> AudioManager.RINGER_MODE_VIBRATE
                }
                try {
                    // Other failures besides SecurityException are caught by execute and reported
                    // with their type.
                    am.ringerMode = mode
                    null
                } catch (e: SecurityException) {
                    "Android refused: switching to or from Silent needs Do Not Disturb access (Settings tab)"
                }
            }

            "DND" -> {
                val nm = ctx.getSystemService(NotificationManager::class.java) ?: return "Notifications aren't available"
                // Checked up front so a missing grant gives a clear reason rather than an
                // exception from setInterruptionFilter.
                if (!nm.isNotificationPolicyAccessGranted)
                    return "Do Not Disturb access isn't granted (see the Settings tab)"
                nm.setInterruptionFilter(
                    when (p["mode"]) {
                        "off" -> NotificationManager.INTERRUPTION_FILTER_ALL
                        "alarms" -> NotificationManager.INTERRUPTION_FILTER_ALARMS
                        "none" -> NotificationManager.INTERRUPTION_FILTER_NONE
                        else -> NotificationManager.INTERRUPTION_FILTER_PRIORITY
                    },
                )
                null
            }

            "SCREEN_TIMEOUT" -> {
                if (!Settings.System.canWrite(ctx)) return NEED_WRITE_SETTINGS
                // Clamped to 5–86,400 s. The largest value, 86,400,000 ms, still fits in an Int.
                val seconds = performNum(p, "seconds", 60.0).toLong().coerceIn(5, 86400)
                Settings.System.putInt(ctx.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, (seconds * 1000).toInt())
                null
            }

            "AUTO_ROTATE" -> {
                if (!Settings.System.canWrite(ctx)) return NEED_WRITE_SETTINGS
                val cr = ctx.contentResolver
                // Any mode other than "on" or "off" flips the current setting, reading a missing
                // value as 0, which means off.
                val changeTo = when (p["mode"]) {
                    "on" -> 1
                    "off" -> 0
                    else -> if (Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) 0 else 1
                }
                Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, changeTo)
                null
            }

            "BRIGHTNESS" -> {
                if (!Settings.System.canWrite(ctx)) return NEED_WRITE_SETTINGS
                val cr = ctx.contentResolver
                // In automatic mode the percent parameter is ignored.
                if (p["mode"] == "auto") {
                    Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                } else {
                    Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                    // The lower bound of 1 keeps the screen from going fully dark.
                    val percent = performNum(p, "percent", 50.0).coerceIn(1.0, 100.0)
                    // Maps percent to the 0–255 scale. 50% gives round(127.5) = 128, and 1% gives
                    // round(2.55) = 3.
                    Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS,
                        Math.round(percent * 255 / 100).toInt().coerceIn(1, 255))
                }
                null
            }

            "TORCH" -> Torch.set(ctx, p["mode"] ?: "toggle")

            "SETTINGS_PANEL" -> {
                // The Bluetooth settings screen works on any version. The other panels are API 29
                // actions, so the version check applies only to them.
                val action = when (p["panel"]) {
                    "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS
                    else -> {
                        if (Build.VERSION.SDK_INT < 29) return "Settings panels need Android 10 or newer"
                        when (p["panel"]) {
                            "internet" -> Settings.Panel.ACTION_INTERNET_CONNECTIVITY
                            "nfc" -> Settings.Panel.ACTION_NFC
                            "volume" -> Settings.Panel.ACTION_VOLUME
                            else -> Settings.Panel.ACTION_WIFI
                        }
                    }
                }
                launch(ctx, Intent(action))
            }

            "LAUNCH_APP" -> {
                // A missing package becomes an empty string and goes through the same failure path
                // as an uninstalled app.
                val pkg = p.getOrElse("package") { "" }
                val intent = ctx.packageManager.getLaunchIntentForPackage(pkg)
                    ?: return "App $pkg isn't installed or can't be opened"
                launch(ctx, intent)
            }

            "LOCK_SCREEN" -> {
                if (Build.VERSION.SDK_INT < 28) return "Locking the screen needs Android 9 or newer"
                // SignalService.instance is null when the service is not running, which is
                // reported as a setup step to do.
                val service = SignalService.instance
                    ?: return "Needs the LanneRen accessibility service turned on (Settings tab)"
                // The global action is performed on the main thread
                if (onMain {
                        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)
                    }) null else "Android refused to lock the screen"
            }

            "RUN_MACRO" -> {
                // depth is that of the calling macro. A call made at depth 5 or deeper is refused
                // before the target is looked up.
                if (depth >= MAX_DEPTH) return "Too many macros calling each other"
                val target = Store.macro(p.getOrElse("macro") { "" }) ?: return "That macro no longer exists"
                // Only direct self-calls are caught here. Longer loops end at MAX_DEPTH.
                if (target.id == m.id) return "A macro can't run itself"
                // The called macro writes to its own list, so its lines can be prefixed with its
                // name, as in "  [Other] OK: …".
                val nested = mutableListOf<String>()
                val finished = try {
                    // The nested call checks the target's constraints, so a called macro that is
                    // off or outside its window fails the calling action.
                    execute(ctx, target, "Called by ${m.name}", tagUid, true, depth + 1, nested)
                } catch (p: ParkSignal) {
                    // Keep the called macro's lines, named after it, before parking
                    for (line in nested) lines.add("  [${target.name}] $line")
                    throw p
                }
                for (line in nested) lines.add("  [${target.name}] $line")
                // A callee failure becomes a single failure line for this action, so the caller's
                // stopOnError decides whether to go on.
                if (finished) null else "The other macro didn't finish cleanly"
            }

            "CALL" -> {
                // The number is trimmed and URI-encoded, so characters such as '#' or spaces do
                // not break the tel: URI.
                val tel = Uri.parse("tel:" + Uri.encode((p["number"] ?: "").trim()))
                // Dialling only fills in the number on the dialler. Any other mode places the
                // call.
                if (p["mode"] == "dial") launch(ctx, Intent(Intent.ACTION_DIAL, tel))
                else {
                    // Calling directly needs CALL_PHONE; dialling does not
                    if (ctx.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                        return "Phone permission isn't granted. Open this macro, edit the call action and tap Done to grant it."
                    launch(ctx, Intent(Intent.ACTION_CALL, tel))
                }
            }

            "SMS" -> {
                val to = (p["number"] ?: "").trim()
                val body = performText(ctx, p, m, tagUid, "message")
                // Compose hands the message to a messaging app. Any other mode sends directly and
                // needs SEND_SMS.
                if (p["mode"] == "compose")
                    launch(ctx, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(to))).putExtra("sms_body", body))
                else if (ctx.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
                    "SMS permission isn't granted. Open this macro, edit the SMS action and tap Done to grant it."
                else {
                    // From API 31 the SmsManager is obtained as a system service; earlier versions
                    // use the deprecated default instance.
                    val sms = if (Build.VERSION.SDK_INT >= 31) ctx.getSystemService(SmsManager::class.java)
                    else @Suppress("DEPRECATION") SmsManager.getDefault()
                    when {
                        sms == null -> "Texting isn't available on this phone"
                        else -> {
                            // Long bodies are split into SMS-sized parts and sent as one multipart
                            // message.
                            val parts = sms.divideMessage(body)
                            if (parts.size > 1) sms.sendMultipartTextMessage(to, null, parts, null, null)
                            else sms.sendTextMessage(to, null, body, null, null)
                            null
                        }
                    }
                }
            }

            "WHATSAPP" -> SignalService.whatsappBlocking(ctx, p["phone"] ?: "", performText(ctx, p, m, tagUid, "message"),
                false, "", "")
            "WHATSAPP_LIVE" -> SignalService.whatsappBlocking(ctx, p["phone"] ?: "", null,
                true, p["duration"] ?: "1h", performText(ctx, p, m, tagUid, "comment"))
            "SIGNAL" -> SignalService.sendBlocking(ctx, p["contact"] ?: "", performText(ctx, p, m, tagUid, "message"))

            "OPEN_URL" -> {
                val url = performText(ctx, p, m, tagUid, "url").trim()
                // A blank link fails before any intent is built. Anything else is handed to
                // Uri.parse as it stands.
                if (url.isEmpty()) "No link" else launch(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }

            "DIRECTIONS" -> {
                val raw = performText(ctx, p, m, tagUid, "place").trim()
                // Placeholders are expanded before this check, so a place made only of a
                // placeholder still counts.
                if (raw.isEmpty()) return "No destination"
                // Coordinates are rewritten in Locator's format; anything else is passed on as text
                val coords = Locator.parse(raw)
                // "any" lets any maps app handle a geo: URI. Otherwise a web directions link is
                // built with the travel mode, which defaults to driving.
                if (p["app"] == "any")
                    launch(ctx, Intent(Intent.ACTION_VIEW,
                        when {
                            // Coordinates go in both the geo position and the query. Free text
                            // uses 0,0 with an encoded query.
                            coords != null -> Locator.format(coords.first, coords.second).let { Uri.parse("geo:$it?q=$it") }
                            else -> Uri.parse("geo:0,0?q=" + Uri.encode(raw))
                        }))
                else {
                    val place = coords?.let { Locator.format(it.first, it.second) } ?: raw
                    val encoded = Uri.encode(place)
                    val mode = p["travel"] ?: "driving"
                    launch(ctx, Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$encoded&travelmode=$mode")))
                }
            }

            "ALARM" -> {
                // A valid "time" value such as "08:30" (510 minutes) wins and gives hour 8, minute
                // 30. Otherwise the separate hour and minute values are used, defaulting to 7:00.
                val hm = p["time"]?.let { parseHm(it) }
                val hour = hm?.div(60) ?: performNum(p, "hour", 7.0).toInt()
                val minute = hm?.rem(60) ?: performNum(p, "minute", 0.0).toInt()
                // EXTRA_SKIP_UI asks the clock app to set the alarm without showing its screen.
                val intent = Intent(AlarmClock.ACTION_SET_ALARM)
                    .putExtra(AlarmClock.EXTRA_HOUR, hour.coerceIn(0, 23))
                    .putExtra(AlarmClock.EXTRA_MINUTES, minute.coerceIn(0, 59))
                    .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                val label = performText(ctx, p, m, tagUid, "label")
                // A blank label is left off so the clock app uses its own default.
                if (label.isNotBlank()) intent.putExtra(AlarmClock.EXTRA_MESSAGE, label)
                launch(ctx, intent)
            }

            "TIMER" -> {
                // Defaults to 300 s and is clamped to 1–86,400 s.
                val seconds = performNum(p, "seconds", 300.0).toInt().coerceIn(1, 86400)
                val intent = Intent(AlarmClock.ACTION_SET_TIMER)
                    .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
                    .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                val label = performText(ctx, p, m, tagUid, "label")
                if (label.isNotBlank()) intent.putExtra(AlarmClock.EXTRA_MESSAGE, label)
                launch(ctx, intent)
            }

            "CLIPBOARD" -> {
                val text = performText(ctx, p, m, tagUid, "text")
                // The clipboard is set on the main thread through onMain, so this action waits for
                // it.
                onMain {
                    ctx.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("LanneRen", text))
                }
                null
            }

            "LOG_ENTRY" -> {
                val label = performText(ctx, p, m, tagUid, "label").trim()
                // An empty label fails. The note may be empty.
                if (label.isEmpty()) "Nothing to record"
                else {
                    Store.addJournal(
                        JournalEntry(System.currentTimeMillis(), label,
                            performText(ctx, p, m, tagUid, "note").trim(), m.name))
                    null
                }
            }

            else -> "Unknown action type ${a.type}"
        }
    }

    /**
     * A missing key reads as an empty string before placeholders are filled in.
     */
    private fun performText(ctx: Context, p: Map<String, String>, m: Macro, tagUid: String?, key: String): String =
        expand(ctx, p.getOrElse(key) { "" }, m, tagUid)

    /**
     * Whitespace is trimmed before parsing: " 2.5 " gives 2.5, while "abc" or a missing key gives
     * fallback.
     */
    private fun performNum(p: Map<String, String>, key: String, fallback: Double): Double =
        p[key]?.trim()?.toDoubleOrNull() ?: fallback

    /** Fill in {time} {date} {battery} {location} {tag} {macro} */
    fun expand(ctx: Context, s: String, m: Macro, tagUid: String?): String {
        // Text without any brace is returned untouched, which skips the formatter and battery
        // lookups.
        if ('{' !in s) return s
        val now = Date()
        var out = s
            .replace("{time}", SimpleDateFormat("HH:mm", Locale.getDefault()).format(now))
            .replace("{date}", SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now))
        // Battery and location are looked up only when their placeholder appears. The battery
        // reads as "?" when the capacity can't be obtained.
        if ("{battery}" in out) {
            out = out.replace("{battery}", ctx.getSystemService(BatteryManager::class.java)
                ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.let { "$it%" } ?: "?")
        }
        // The location is only looked up when the text asks for it, and becomes a maps link
        if ("{location}" in out) {
            out = out.replace("{location}", Locator.current(ctx)?.let { Locator.mapsLink(it) } ?: "(location unavailable)")
        }
        // {tag} and {macro} are replaced last, so braces inside a tag id or macro name stay as
        // they are. A macro named "{time}" prints literally.
        return out
            .replace("{tag}", tagUid ?: "none")
            .replace("{macro}", m.name)
    }

    fun launch(ctx: Context, intent: Intent): String? {
        // NEW_TASK is needed because the context here is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Started from the signal service when it is alive, because it can open a screen from
        // the background, which is exactly when macros tend to run.
        val opener = SignalService.instance ?: ctx
        return try {
            // A launch counts as OK once startActivity returns, even if Android then blocks it
            // from appearing.
            opener.startActivity(intent)
            // Optional pause after each launch, from the settings
            val settle = Store.settings().launchSettleMs.coerceIn(0, 10000)
            if (settle > 0) Thread.sleep(settle.toLong())
            null
        } catch (e: ActivityNotFoundException) {
            "No installed app can handle this"
        } catch (e: SecurityException) {
            "Android blocked this: ${e.message}"
        }
    }

    /** Whether a launch started from the background will actually appear. Android may swallow it
     *  silently otherwise, so everything depending on one is called out before it disappears. */
    fun canLaunchFromBackground(ctx: Context): Boolean =
        Settings.canDrawOverlays(ctx) || SignalService.instance != null

    /** Shows a long toast from any thread */
    fun toast(ctx: Context, msg: String) {
        // Always posted, even from the main thread, and shown with the application context so no
        // activity is held.
        main.post { Toast.makeText(ctx.applicationContext, msg, Toast.LENGTH_LONG).show() }
    }

    /** Does [block] on the main thread and gives back what it produced. Gives up after 15
     *  seconds instead of waiting for ever, so a stuck main thread fails the action rather than
     *  hanging the run. */
    @Throws(InterruptedException::class)
    fun <T> onMain(block: () -> T): T {
        // On the main thread the block runs directly, because posting and then waiting would block
        // the thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val done = CountDownLatch(1)
        // Written on the main thread and read after the latch opens. The countDown/await pair
        // ensures the worker sees the write.
        var result: Result<T>? = null
        main.post { result = runCatching { block() }; done.countDown() }
        // await throws InterruptedException when the run is stopped, so Stop also ends this wait.
        if (!done.await(15L, TimeUnit.SECONDS))
            // Throws IllegalStateException, which execute reports as a failed action.
            error("Main thread didn't respond")
        val outcome = result ?: error("No result")
        // An exception thrown by the block on the main thread is rethrown here on the calling
        // thread.
        return outcome.getOrThrow()
    }
}
