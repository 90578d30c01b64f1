/*
 * Coordinates for DIRECTIONS and {location}: parses "lat, lon" text, formats a position the way
 * maps links take it, finds the phone's current location, and builds a maps link to a position.
 */
package dev.lanneren

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object Locator {
    /** A fix younger than this is used as it is; an older one only when no fresh fix comes. */
    private const val FRESH_MS = 2 * 60_000L
    private const val FIX_TIMEOUT_SEC = 20L

    private val COORDS = Regex("""^\s*([-+]?\d{1,3}(?:\.\d+)?)\s*,\s*([-+]?\d{1,3}(?:\.\d+)?)\s*$""")

    /** "51.5007, -0.1246" as latitude and longitude, or null if the text isn't a position. */
    fun parse(s: String): Pair<Double, Double>? {
        val m = COORDS.matchEntire(s) ?: return null
        val lat = m.groupValues[1].toDouble()
        val lon = m.groupValues[2].toDouble()
        return if (lat in -90.0..90.0 && lon in -180.0..180.0) lat to lon else null
    }

    /** Six decimals (about 10 cm), with a dot whatever the phone's language. */
    fun format(lat: Double, lon: Double): String = String.format(Locale.ROOT, "%.6f,%.6f", lat, lon)

    fun mapsLink(l: Location): String = "https://maps.google.com/?q=" + format(l.latitude, l.longitude)

    /** The phone's position, or null without location permission or any fix. Blocks while it waits. */
    fun current(ctx: Context): Location? {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
        return try {
            val providers = lm.getProviders(true)
            val last = providers.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
            if (last != null && System.currentTimeMillis() - last.time < FRESH_MS) return last
            val provider = providers.firstOrNull { it == LocationManager.GPS_PROVIDER }
                ?: providers.firstOrNull { it != LocationManager.PASSIVE_PROVIDER }
            if (provider == null || Build.VERSION.SDK_INT < 30) return last
            val got = CountDownLatch(1)
            var fix: Location? = null
            lm.getCurrentLocation(provider, null, ctx.mainExecutor) { fix = it; got.countDown() }
            got.await(FIX_TIMEOUT_SEC, TimeUnit.SECONDS)
            fix ?: last
        } catch (e: SecurityException) {
            null
        }
    }
}
