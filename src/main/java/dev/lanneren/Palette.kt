/*
 * Resolves a fixed set of named colour ints once, at construction. For each pair it takes the dark
 * value when night is true and the light one otherwise. The properties never change afterwards, so
 * a new Palette is needed when the night flag changes.
 */
package dev.lanneren

import android.graphics.Color

/** Light and dark colour pairs, picked once by the night flag. */
class Palette(night: Boolean) {
    /**
     * Each property is parsed in declaration order during construction, so all of them are ready
     * once the constructor returns.
     */
    val background: Int = c("#F3F6F5", "#0E1412", night)
    val surface: Int = c("#FFFFFF", "#18211F", night)
    val surfaceVariant: Int = c("#E7EEEB", "#23302C", night)
    val onSurface: Int = c("#151D1A", "#E1E9E6", night)
    val subtle: Int = c("#56635E", "#A3B3AD", night)
    val outline: Int = c("#D4DDD9", "#33413C", night)
    val primary: Int = c("#1F6B58", "#7FD0B9", night)
    val onPrimary: Int = c("#FFFFFF", "#00382B", night)
    val primaryContainer: Int = c("#CFEDE3", "#1D4D41", night)
    val onPrimaryContainer: Int = c("#06382C", "#C2EFE1", night)
    val danger: Int = c("#B3261E", "#FFB4AB", night)
    val dangerContainer: Int = c("#FBE3E0", "#5A1D18", night)
    val onDangerContainer: Int = c("#5F1410", "#FFDAD5", night)
    val success: Int = c("#2E7D4F", "#86D7A2", night)
    val warning: Int = c("#9A6200", "#F2C26B", night)

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a bad
     * literal fails as soon as any Palette is built.
     */
    private fun c(light: String, dark: String, n: Boolean): Int =
        Color.parseColor(if (n) dark else light)
}
