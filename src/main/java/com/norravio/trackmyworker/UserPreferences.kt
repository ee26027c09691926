package com.norravio.trackmyworker

// User preferences data class
data class UserPreferences(
    val workStartHour: Int = 9,
    val workStartMinute: Int = 0,
    val workEndHour: Int = 18,
    val workEndMinute: Int = 0,
    val locationOnStartup: Boolean = true,
    val clockInReminderEnabled: Boolean = true,
    val clockOutReminderEnabled: Boolean = true
)
