package dev.lanneren

/**
 * Describes one action type so the rule editor can render its parameter form and the list can
 * show a readable summary.
 */
class ActionSpec(
    val type: String,
    val label: String,
    val fields: List<Field>,
    val summary: (Map<String, String>) -> String
)
