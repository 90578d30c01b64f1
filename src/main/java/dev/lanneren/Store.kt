/*
 * Keeps the app's macros, settings, run log, journal and parked runs as JSON files in private
 * storage, and builds and reads backup documents. Macros, settings, log and journal are read from
 * disk once and then served from the nullable cache fields, while parked runs are reread on every
 * call; each write updates the cache and then rewrites the whole file. init must run before any
 * other call, because every file path and the preferences come from the stored context. The JSON
 * state is accessed under one lock, but the last-run stamps go straight to shared preferences.
 */
package dev.lanneren

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.AtomicFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * All persistence lives in the app's private files. macros/settings/journal/log
 * are JSON via [AtomicFile]; the parked runs are a small JSON list. Reads are
 * lazily cached and everything is guarded by a single lock.
 */
object Store {
    /**
     * Caps on stored entries; the log and journal keep the newest entry at index 0 and trim from
     * the end once a list grows past these sizes.
     */
    private const val MAX_LOG = 300
    private const val MAX_JOURNAL = 5000
    private lateinit var app: Context
    private val lock = Any()
    /**
     * Lazily filled caches: null means the file has not been read yet in this process, and after
     * that the list here is the one that writes change and persist.
     */
    private var macros: MutableList<Macro>? = null
    private var settings: AppSettings? = null
    private var log: MutableList<LogEntry>? = null
    private var journal: MutableList<JournalEntry>? = null

    fun init(ctx: Context) {
        // Only the first call's context is kept, and its application context is stored so no
        // shorter-lived context such as an activity is held.
        if (!::app.isInitialized) app = ctx.applicationContext
    }

    private fun file(name: String) = AtomicFile(File(app.filesDir, name))

    /**
     * Returns null when the file is missing or cannot be read, which callers treat the same as
     * having no saved data.
     */
    private fun readJson(name: String): String? =
        runCatching { file(name).readFully().toString(Charsets.UTF_8) }.getOrNull()

    private fun writeJson(name: String, text: String) {
        val f = file(name)
        val out = f.startWrite()
        // finishWrite commits the new content; on failure failWrite discards the partial write so
        // the previous content stays, and the exception is rethrown to the caller.
        try {
            out.write(text.toByteArray())
            f.finishWrite(out)
        } catch (e: Exception) {
            f.failWrite(out); throw e
        }
    }

    // ---- parked runs ----

    private fun readParked(): MutableList<ParkedRun> {
        val list = mutableListOf<ParkedRun>()
        // A file that is not a JSON array yields an empty list, and each entry is parsed in its
        // own runCatching so one bad run is skipped without dropping the rest.
        readJson("parked.json")?.let { text ->
            runCatching {
                val a = JSONArray(text)
                for (i in 0 until a.length()) runCatching { list.add(ParkedRun.fromJson(a.getJSONObject(i))) }
            }
        }
        return list
    }

    private fun writeParked(list: List<ParkedRun>) {
        val a = JSONArray()
        list.forEach { a.put(it.toJson()) }
        writeJson("parked.json", a.toString())
    }

    fun parked(): List<ParkedRun> = synchronized(lock) { readParked() }

    /**
     * Read-modify-write of the whole file; holding the lock across both steps keeps two concurrent
     * adds from losing one another.
     */
    fun addParked(r: ParkedRun) =
        synchronized(lock) { writeParked(readParked() + r) }

    /**
     * Only the first run with a matching id is removed and returned; when none matches it returns
     * null and the file is not rewritten.
     */
    fun takeParked(id: String): ParkedRun? = synchronized(lock) {
        val list = readParked()
        val found = list.firstOrNull { it.id == id } ?: return null
        writeParked(list - found)
        found
    }

    // ---- macros ----

    private fun loadMacros(): MutableList<Macro> {
        macros?.let { return it }
        val list = mutableListOf<Macro>()
        // If the file is absent or not a JSON array, the empty list is cached, so later reads do
        // not retry the disk.
        readJson("macros.json")?.let { text ->
            runCatching {
                val a = JSONArray(text)
                for (i in 0 until a.length()) a.optJSONObject(i)?.let { list.add(Macro.fromJson(it)) }
            }
        }
        macros = list
        return list
    }

    // Reads return deep copies so callers can't mutate store state without saving it.
    fun macros(): List<Macro> = synchronized(lock) { loadMacros().map { it.deepCopy() } }

    fun macro(id: String): Macro? = synchronized(lock) {
        loadMacros().firstOrNull { it.id == id }?.deepCopy()
    }

    fun saveMacro(m: Macro) {
        synchronized(lock) {
            val list = loadMacros()
            val idx = list.indexOfFirst { it.id == m.id }
            // Storing a copy keeps later changes to the caller's object out of the cache; an
            // existing id is replaced in place, keeping its position, while a new id goes to the
            // end.
            if (idx >= 0) list[idx] = m.deepCopy() else list.add(m.deepCopy())
            persistMacros()
        }
    }

    fun deleteMacro(id: String) {
        synchronized(lock) {
            // Removing an unknown id changes nothing but still rewrites the file and re-evaluates
            // the trigger component.
            loadMacros().removeAll { it.id == id }
            persistMacros()
        }
    }

    /** Replaces all macros (and optionally settings + journal) — used by backup restore. */
    fun replaceAll(newMacros: List<Macro>, newSettings: AppSettings?, newJournal: List<JournalEntry>? = null) {
        // JVM monitors are reentrant, so calling saveSettings here, which takes the same lock,
        // does not deadlock, and the whole restore happens under one hold.
        synchronized(lock) {
            macros = newMacros.map { it.deepCopy() }.toMutableList()
            persistMacros()
            if (newSettings != null) saveSettings(newSettings)
            // A null journal leaves the current one untouched, whereas an empty list clears it.
            if (newJournal != null) {
                journal = newJournal.toMutableList()
                persistJournal()
            }
        }
    }

    /** The journal carried by a backup, or null when the backup has no journal. */
    fun parseBackupJournal(text: String): List<JournalEntry>? {
        // A backup without a journal key gives null, and one with an empty array gives an empty
        // list, which replaceAll treats differently. Malformed text throws from the JSONObject
        // constructor.
        val a = JSONObject(text).optJSONArray("journal") ?: return null
        val list = mutableListOf<JournalEntry>()
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { list.add(JournalEntry.fromJson(it)) }
        return list
    }

    private fun persistMacros() {
        val a = JSONArray()
        loadMacros().forEach { a.put(it.toJson()) }
        // Pretty-printed with a two-space indent; every macro write ends by syncing the UID
        // trigger component with the new list.
        writeJson("macros.json", a.toString(2))
        updateUidTriggerComponent()
    }

    private const val UID_ALIAS = "dev.lanneren.UidTrigger"

    /**
     * Keeps the dev.lanneren.UidTrigger component enabled exactly when an
     * enabled UID macro with a non-blank tag UID exists, without killing the app.
     */
    private fun updateUidTriggerComponent() {
        // For example, a list whose only NFC_UID macro is disabled, or has a blank tag UID,
        // disables the component.
        val active = loadMacros().any { it.enabled && it.trigger == TriggerType.NFC_UID && it.tagUid.isNotBlank() }
        val state = if (active) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // Errors from the package manager are swallowed, so a failed toggle does not stop the
        // macro save.
        runCatching {
            app.packageManager.setComponentEnabledSetting(
                ComponentName(app.packageName, UID_ALIAS),
                state,
                PackageManager.DONT_KILL_APP,
            )
        }
    }

    // ---- settings ----

    fun settings(): AppSettings = synchronized(lock) {
        // Hands out a copy made by a JSON round trip so the cached object is never shared.
        settings?.let { return AppSettings.fromJson(it.toJson()) }
        val fromDisk = readJson("settings.json")?.let { runCatching { AppSettings.fromJson(JSONObject(it)) }.getOrNull() }
        // A missing or unparsable file falls back to default settings, which are cached but not
        // written to disk until saveSettings runs.
        val resolved = fromDisk ?: AppSettings()
        settings = resolved
        AppSettings.fromJson(resolved.toJson())
    }

    fun saveSettings(s: AppSettings) {
        synchronized(lock) {
            // Keep a copy so callers can't mutate stored state without saving.
            settings = AppSettings.fromJson(s.toJson())
            writeJson("settings.json", s.toJson().toString(2))
        }
    }

    // ---- log (capped) ----

    private fun loadLog(): MutableList<LogEntry> {
        log?.let { return it }
        val list = mutableListOf<LogEntry>()
        readJson("log.json")?.let { text ->
            runCatching {
                val a = JSONArray(text)
                for (i in 0 until a.length()) a.optJSONObject(i)?.let { list.add(LogEntry.fromJson(it)) }
            }
        }
        log = list
        return list
    }

    fun addLog(e: LogEntry) {
        synchronized(lock) {
            val list = loadLog()
            list.add(0, e)
            // With 300 entries stored, adding one gives 301, and the loop drops the oldest, at the
            // end, to get back to 300.
            while (list.size > MAX_LOG) list.removeAt(list.size - 1)
            val a = JSONArray()
            list.forEach { a.put(it.toJson()) }
            writeJson("log.json", a.toString())
        }
    }

    /**
     * toList returns a snapshot, so the caller's list does not change with later additions.
     */
    fun log(): List<LogEntry> = synchronized(lock) { loadLog().toList() }

    /**
     * Clears the cache as well as the file so a later loadLog does not serve the old entries.
     */
    fun clearLog() = synchronized(lock) {
        loadLog().clear()
        writeJson("log.json", "[]")
    }

    // ---- journal (notes + whole-history CSV) ----

    private fun loadJournal(): MutableList<JournalEntry> {
        journal?.let { return it }
        val list = mutableListOf<JournalEntry>()
        readJson("journal.json")?.let { text ->
            runCatching {
                val a = JSONArray(text)
                for (i in 0 until a.length()) a.optJSONObject(i)?.let { list.add(JournalEntry.fromJson(it)) }
            }
        }
        journal = list
        return list
    }

    private fun persistJournal() {
        val a = JSONArray()
        loadJournal().forEach { a.put(it.toJson()) }
        writeJson("journal.json", a.toString())
    }

    fun journal(): List<JournalEntry> = synchronized(lock) { loadJournal().toList() }

    fun addJournal(e: JournalEntry) {
        synchronized(lock) {
            val list = loadJournal()
            list.add(0, e)
            // Same newest-first trimming as the log, with a cap of 5000.
            while (list.size > MAX_JOURNAL) list.removeAt(list.size - 1)
            persistJournal()
        }
    }

    /** Removes every entry with the same time and label as [e]. */
    fun deleteJournal(e: JournalEntry) {
        synchronized(lock) {
            loadJournal().removeAll { it.time == e.time && it.label == e.label }
            persistJournal()
        }
    }

    fun clearJournal() {
        synchronized(lock) {
            loadJournal().clear()
            persistJournal()
        }
    }

    fun journalCsv(): String = synchronized(lock) {
        // SimpleDateFormat is not thread-safe, so a fresh one is made per call; it formats in the
        // device's default time zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val out = StringBuilder("time,what,note,macro\n")
        // Entries are stored newest first, so iterating the reversed view writes the CSV oldest
        // first.
        for (e in loadJournal().asReversed()) {
            out.append(csvQuote(fmt.format(Date(e.time)))).append(',')
                .append(csvQuote(e.label)).append(',')
                .append(csvQuote(e.note)).append(',')
                .append(csvQuote(e.macro)).append('\n')
        }
        out.toString()
    }

    /**
     * Every field is quoted and inner quotes are doubled, so commas and line breaks stay inside
     * one field: say "hi" becomes "say ""hi""".
     */
    private fun csvQuote(s: String): String = "\"" + s.replace("\"", "\"\"") + "\""

    // ---- last-run stamps ----

    private fun prefs() = app.getSharedPreferences("runtime", Context.MODE_PRIVATE)

    /**
     * Returns 0 for a macro that has never been marked; these stamps live in shared preferences,
     * not in the JSON files, and are not part of backups.
     */
    fun lastRun(id: String): Long = prefs().getLong("last_$id", 0L)
    /**
     * apply writes asynchronously, so the in-memory value is visible at once while the disk write
     * finishes later.
     */
    fun markRun(id: String) { prefs().edit().putLong("last_$id", System.currentTimeMillis()).apply() }

    // ---- backup ----

    fun exportJson(): String = synchronized(lock) {
        JSONObject().apply {
            // These markers let parseBackup reject unrelated JSON; the version is written but not
            // checked when reading.
            put("format", "lanneren-backup")
            put("version", 1)
            put("macros", JSONArray().also { a -> loadMacros().forEach { a.put(it.toJson()) } })
            // settings() takes the same reentrant lock and reads from disk if the cache is still
            // empty.
            put("settings", settings().toJson())
            put("journal", JSONArray().also { a -> loadJournal().forEach { a.put(it.toJson()) } })
        }.toString(2)
    }

    fun parseBackup(text: String): Pair<List<Macro>, AppSettings?> {
        val o = JSONObject(text)
        // A missing or different format marker throws IllegalArgumentException with this message;
        // a missing macros array yields an empty list, and missing settings yield null.
        require(o.optString("format") == "lanneren-backup") { "Not a LanneRen backup file" }
        val a = o.optJSONArray("macros") ?: JSONArray()
        val list = mutableListOf<Macro>()
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { list.add(Macro.fromJson(it)) }
        val s = o.optJSONObject("settings")?.let { AppSettings.fromJson(it) }
        return list to s
    }
}
