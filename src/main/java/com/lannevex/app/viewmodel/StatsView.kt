package com.lannevex.app.viewmodel

// Ansichtsmodus des Statistik-Tabs: Gesamt, ein bestimmtes Jahr oder ein bestimmter Monat.
enum class StatsView { ALL, YEAR, MONTH }
