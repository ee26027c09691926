/*
 * The stored forms of the app's models. Profile and preferences are single rows: their id defaults
 * to 1, so a save replaces the row.
 */
package com.norravio.trackmyworker.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * type holds the attendance kind as text, such as "IN" and "OUT" in the tests. The coordinates and
 * the Wi-Fi fields are stored as they were when the record was made.
 */
@Entity(tableName = "attendance_records")
data class AttendanceRecordEntity(
    @PrimaryKey val id: Long,
    val type: String,
    val timestamp: Long,
    val locationAddress: String,
    val latitude: Double,
    val longitude: Double,
    val wifiConnected: Boolean,
    val wifiSsid: String?,
    val imageUri: String?
)

/**
 * reminderTime is in epoch milliseconds, or null when the memo has no time. colorArgb stores the
 * color as a packed ARGB int.
 */
@Entity(tableName = "memos")
data class MemoEntity(
    @PrimaryKey val id: Long,
    val content: String,
    val reminderTime: Long?,
    val isReminderEnabled: Boolean,
    val colorArgb: Int
)

/**
 * The avatar is kept as a string, with null meaning no avatar.
 */
@Entity(tableName = "user_profile")
data class UserProfileEntity(
    @PrimaryKey val id: Int = 1,
    val name: String,
    val jobTitle: String,
    val phone: String,
    val workLocation: String,
    val avatarUri: String?
)

/**
 * Times are kept as separate 24-hour hour and minute fields; for example, 9, 0 and 18, 0 is the
 * day the tests store.
 */
@Entity(tableName = "user_preferences")
data class UserPreferencesEntity(
    @PrimaryKey val id: Int = 1,
    val workStartHour: Int,
    val workStartMinute: Int,
    val workEndHour: Int,
    val workEndMinute: Int,
    val locationOnStartup: Boolean,
    val clockInReminderEnabled: Boolean,
    val clockOutReminderEnabled: Boolean
)

/**
 * Contacts carry their own id key, so many rows can exist, unlike the profile and preferences.
 */
@Entity(tableName = "emergency_contacts")
data class EmergencyContactEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val phone: String,
    val avatarUri: String?
)
