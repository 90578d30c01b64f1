/*
 * Bundles a title, description and icon string with a no-argument callback.
 */
package dev.lanneren

class Kind(
    val title: String,
    val desc: String,
    val icon: String,
    val go: () -> Unit,
)
