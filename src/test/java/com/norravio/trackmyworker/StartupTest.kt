/*
 * Checks what launching the app sets up: the five tabs, the alarms restored from stored
 * preferences and memos, the notifications those alarms post, and that the repository reads back
 * each model it saves. Alarm checks go through the shadow AlarmManager and tell alarms apart by
 * each PendingIntent's request code, which is either a reminder id or a memo id.
 */
package com.norravio.trackmyworker

import android.app.NotificationManager
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.onNodeWithText
import com.norravio.trackmyworker.database.AppDataRepository
import com.norravio.trackmyworker.database.MemoEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartupTest : AppTestBase() {
    @Test
    fun appStartsWithFiveTabs() {
        launch()
        listOf("Record", "History", "Memos", "Profile", "Settings").forEach {
            compose.onNodeWithText(it).assertExists()
        }
    }

    /**
     * Of the three stored memos only the one an hour ahead should get an alarm. The past memo and
     * the untimed one are skipped, and the clock-out reminder is stored off.
     */
    @Test
    fun startupSchedulesStoredClockInAndFutureMemoReminders() {
        val now = System.currentTimeMillis()
        storePreferences(clockIn = true, clockOut = false)
        runBlocking {
            // Stored in this order, the future memo is the last one restored.
            listOf(now - 60_000, null, now + 3_600_000).forEachIndexed { index, time ->
                db.memoDao().insertMemo(MemoEntity(index + 1L, "memo", time, true, 0))
            }
        }
        launch()
        // Memo 3 is the future one, and its alarm uses the memo id as its request code.
        waitFor { alarms.any { shadowOf(it.operation).requestCode == 3 } }
        // Exactly two alarms are expected: the clock-in alarm repeating daily and the memo alarm
        // firing once, which shows as an interval of 0.
        assertEquals(
            mapOf(CLOCK_IN_REMINDER_ID.toInt() to android.app.AlarmManager.INTERVAL_DAY, 3 to 0L),
            alarms.associate { shadowOf(it.operation).requestCode to it.intervalMs }
        )
        // The memo alarm fires at exactly the stored reminder time.
        assertEquals(now + 3_600_000, alarms.single { it.intervalMs == 0L }.triggerAtMs)
    }

    @Test
    fun memoAndClockInAlarmsPostNotificationsThatOpenTheApp() {
        // Schedules both alarms without launching the app, then fires every pending intent by
        // hand.
        scheduleMemoReminder(app, Memo(7, "Buy milk", System.currentTimeMillis() + 60_000, true, Color.Red))
        scheduleClockInReminder(app, 9, 0)
        alarms.forEach { it.operation!!.send() }
        // Idling lets the fired broadcasts run so that their notifications get posted.
        idle()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(
            setOf("Buy milk", "Time to clock in!"),
            notifications.map { it.extras.getString("android.text") }.toSet()
        )
        notifications.forEach {
            // Tapping any of these notifications must open MainActivity.
            assertEquals(MainActivity::class.java.name, shadowOf(it.contentIntent).savedIntent.component?.className)
        }
    }

    @Test
    fun repositoryRoundTripsEveryModel() = runBlocking {
        val repository = AppDataRepository(app)
        val avatar = Uri.parse("content://media/picker/0/42")
        val record = AttendanceRecord(1, AttendanceType.OUT, 5, "Office", 1.5, 2.5, true, "Net", "file:///a.jpg")
        val memo = Memo(2, "memo", null, false, Color(0xFF112233))
        val profile = UserProfile("Ann", "Engineer", "123", "HQ", avatar)
        val contact = EmergencyContact(3, "Bob", "456", avatar)
        // Only two fields differ from their defaults, so the rest must come back as those
        // defaults.
        val preferences = UserPreferences(workStartHour = 8, clockOutReminderEnabled = false)
        repository.insertRecord(record)
        repository.insertMemo(memo)
        repository.saveUserProfile(profile)
        repository.insertContact(contact)
        repository.updatePreferences(preferences)
        assertEquals(record, repository.getRecordById(1))
        assertEquals(memo, repository.getMemoById(2))
        assertEquals(profile, repository.userProfileFlow.first())
        assertEquals(contact, repository.getContactById(3))
        assertEquals(preferences, repository.userPreferencesFlow.first())
    }
}
