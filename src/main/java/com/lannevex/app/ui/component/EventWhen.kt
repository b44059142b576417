package com.lannevex.app.ui.component

/** Aufgeteiltes Event-Datum: Tag, Monat/Jahr und Uhrzeit. */
internal data class EventWhen(val day: String, val monthYear: String, val time: String)
