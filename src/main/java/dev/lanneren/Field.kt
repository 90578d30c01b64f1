/*
 * Describes one input field: key, label, kind, default text, required flag, help, choice pairs and
 * numeric bounds.
 */
package dev.lanneren

class Field(val key: String, val label: String, val kind: FieldKind, val default: String = "",
            val required: Boolean = false, val help: String = "",
            val options: List<Pair<String, String>> = emptyList(),
            val min: Double = Double.NEGATIVE_INFINITY, val max: Double = Double.POSITIVE_INFINITY)
