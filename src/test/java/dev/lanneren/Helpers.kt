package dev.lanneren

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The objects keep state between tests in one sandbox: point Store at this test's app and drop its caches. */
fun freshStore() {
    for (name in listOf("macros", "settings", "log", "journal"))
        Store::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    Store::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, RuntimeEnvironment.getApplication())
    SignalService.instance = null
    Ui.open = 0
}

/** Idles the main looper until [done] holds, so the worker's posts to the main thread go through. */
fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

fun macro(name: String, vararg actions: Pair<String, Map<String, String>>) = Macro(name = name, cooldownSec = 0).apply {
    actions.forEach { (type, p) -> this.actions.add(Action(type, p.toMutableMap())) }
}

/** Runs [m] as Run now does and waits for it to finish or park. */
fun runAndWait(m: Macro, source: String = "Manual", tagUid: String? = null, check: Boolean = false) {
    var finished = false
    Runner.run(RuntimeEnvironment.getApplication(), m, source, tagUid, check) { finished = true }
    idleUntil { finished }
}

/** Every text on screen, in view order, one per line. */
fun screenText(v: android.view.View): String = when (v) {
    is android.widget.TextView -> v.text.toString()
    is android.view.ViewGroup -> (0 until v.childCount).map { screenText(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString("\n")
    else -> ""
}

/** The view showing [text] exactly, to tap it. */
fun viewWithText(v: android.view.View, text: String): android.view.View? = when {
    v is android.widget.TextView && v.text.toString() == text -> v
    v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { viewWithText(v.getChildAt(it), text) }
    else -> null
}
