/*
 * Builders the screens share. Screens are made in code (R holds no layouts): colours come from
 * Palette, icons from Glyph, tappable cards from Kind. Also counts LanneRen's own screens in
 * front, which TriggerActivity reads for AppSettings.ignoreTagsWhileOpen.
 */
package dev.lanneren

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.nfc.NfcAdapter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Ui {
    /** LanneRen screens now started: Android pauses the one in front before a tag opens TriggerActivity. */
    @Volatile var open = 0

    fun palette(ctx: Context) = Palette(
        ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)

    fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    fun time(t: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(t))

    fun column(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    fun row(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun text(ctx: Context, s: String, color: Int, sp: Float = 15f, bold: Boolean = false) = TextView(ctx).apply {
        text = s
        setTextColor(color)
        textSize = sp
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setPadding(0, dp(ctx, 4), 0, dp(ctx, 4))
    }

    fun rounded(color: Int, radius: Float, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
        if (stroke != null) setStroke(2, stroke)
    }

    /** A filled button; danger ones use the danger colours. */
    fun button(ctx: Context, p: Palette, label: String, danger: Boolean = false, go: () -> Unit) = TextView(ctx).apply {
        text = label
        textSize = 15f
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
        setTextColor(if (danger) p.onDangerContainer else p.onPrimary)
        background = rounded(if (danger) p.dangerContainer else p.primary, dp(ctx, 20).toFloat())
        setPadding(dp(ctx, 16), dp(ctx, 10), dp(ctx, 16), dp(ctx, 10))
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply { setMargins(0, dp(ctx, 4), dp(ctx, 8), dp(ctx, 4)) }
        setOnClickListener { go() }
    }

    /** An icon-only button. */
    fun icon(ctx: Context, kind: String, color: Int, go: () -> Unit): View =
        Glyph.view(ctx, kind, color, dp(ctx, 28)).apply {
            contentDescription = kind
            setOnClickListener { go() }
        }

    /** A surface card holding [content]. */
    fun card(ctx: Context, p: Palette, content: View? = null) = column(ctx).apply {
        background = rounded(p.surface, dp(ctx, 14).toFloat(), p.outline)
        setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(ctx, 6), 0, dp(ctx, 6)) }
        if (content != null) addView(content)
    }

    /** A tappable Kind: icon, title, description and a chevron. */
    fun kind(ctx: Context, p: Palette, k: Kind): View {
        val r = row(ctx)
        r.addView(Glyph.view(ctx, k.icon, p.primary, dp(ctx, 28)))
        val words = column(ctx).apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }
        words.addView(text(ctx, k.title, p.onSurface, 16f, true))
        if (k.desc.isNotEmpty()) words.addView(text(ctx, k.desc, p.subtle, 13f))
        r.addView(words)
        r.addView(Glyph.view(ctx, "chevron", p.subtle, dp(ctx, 20)))
        return card(ctx, p, r).apply { setOnClickListener { k.go() } }
    }

    fun edit(ctx: Context, p: Palette, value: String, multiline: Boolean = false, number: Boolean = false) = EditText(ctx).apply {
        setText(value)
        setTextColor(p.onSurface)
        inputType = when {
            number -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            multiline -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            else -> InputType.TYPE_CLASS_TEXT
        }
        if (multiline) minLines = 3
    }

    /** Reader mode on or off for [a]: tags go to [cb] instead of starting the trigger activity. */
    fun reader(a: Activity, cb: NfcAdapter.ReaderCallback, on: Boolean) {
        val nfc = runCatching { NfcAdapter.getDefaultAdapter(a) }.getOrNull() ?: return
        runCatching {
            if (on) nfc.enableReaderMode(a, cb, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V, null)
            else nfc.disableReaderMode(a)
        }
    }

    fun dialog(a: Activity) = AlertDialog.Builder(a, R.style.AppDialog)

    /** Asks for a few text values, then hands them on in the same order. */
    fun ask(a: Activity, p: Palette, title: String, labels: List<String>, ok: (List<String>) -> Unit) {
        val box = column(a).apply { setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0) }
        val edits = labels.map { l ->
            box.addView(text(a, l, p.subtle, 13f))
            edit(a, p, "").also { box.addView(it) }
        }
        dialog(a).setTitle(title).setView(box)
            .setPositiveButton("OK") { _, _ -> ok(edits.map { it.text.toString().trim() }) }
            .setNegativeButton("Cancel", null).show()
    }

    /** A choice from a list. */
    fun pick(a: Activity, title: String, items: List<String>, chosen: (Int) -> Unit) {
        dialog(a).setTitle(title).setItems(items.toTypedArray()) { _, i -> chosen(i) }
            .setNegativeButton("Cancel", null).show()
    }

    /** Launchable apps as package to label, sorted by label. */
    fun apps(ctx: Context): List<Pair<String, String>> {
        val pm = ctx.packageManager
        return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase(Locale.ROOT) }
    }
}
