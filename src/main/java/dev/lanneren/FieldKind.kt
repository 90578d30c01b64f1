/*
 * Names the nine kinds of input a Field can hold.
 */
package dev.lanneren

enum class FieldKind { TEXT, MULTILINE, NUMBER, CHOICE, APP, MACRO, PHONE, CONTACT_NAME, TIME }
