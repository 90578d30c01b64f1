/*
 * Holds project link and license constants; the issues link extends the source link with /issues.
 */
package dev.lanneren

/** Project links and license. */
object AppInfo {
    const val SOURCE_URL = "https://source.example/lanneren"
    const val LICENSE = "GPL-3.0-or-later"
    const val DONATE_URL = "https://donate.example/lanneren"
    const val ISSUES_URL = "${SOURCE_URL}/issues"
}
