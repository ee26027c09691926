/*
 * Starts the app: onCreate records AMap privacy consent first, then starts a background thread
 * that reschedules stored reminders, then switches to edge-to-edge layout and sets the Compose
 * content. The thread reads user preferences and all memos from the database, blocking itself on
 * each coroutine query. It reschedules the enabled clock-in and clock-out reminders and every memo
 * whose reminder time is still ahead. Because the thread runs alongside UI setup, the screen never
 * waits on the database.
 */
package com.norravio.trackmyworker

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.amap.api.location.AMapLocationClient
import com.norravio.trackmyworker.database.AppDatabase
import com.norravio.trackmyworker.database.toMemo
import com.norravio.trackmyworker.database.toUserPreferences
import java.util.Date
import kotlinx.coroutines.runBlocking

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            Log.d("MainActivity", "onCreate started")
            
            // Mark the AMap privacy notice as shown and agreed
            AMapLocationClient.updatePrivacyShow(this, true, true)
            // These calls run before the reminder thread starts and before any Compose content
            // exists.
            AMapLocationClient.updatePrivacyAgree(this, true)
            Log.d("MainActivity", "AMap privacy updated")
            
            // Restore saved reminders on startup
            restoreRemindersOnStartup()

            enableEdgeToEdge()
            Log.d("MainActivity", "Edge to edge enabled")
            setContent {
                AppContent()
            }
            Log.d("MainActivity", "Content set")
        } catch (e: Exception) {
            Log.e("MainActivity", "Exception in onCreate", e)
            // Rethrowing after logging lets the failure end the activity instead of leaving it
            // half built.
            throw e
        }
    }
    
    /**
     * Restore all reminders from database on app startup
     * This includes:
     * 1. Work Day Clock In/Out Reminders
     * 2. Memo Reminders
     */
    private fun restoreRemindersOnStartup() {
        // Restoration may finish after onCreate returns, and its errors never reach onCreate's
        // catch block.
        Thread {
            try {
                val db = AppDatabase.getInstance(this)
                
                // 1. Restore Work Clock Reminders
                val preferencesEntity = runBlocking {
                    // runBlocking waits for the suspending query to return one snapshot, blocking
                    // only this worker thread.
                    db.userPreferencesDao().getUserPreferencesOnce()
                }
                
                // A null entity means no preferences were stored, so neither work reminder is
                // scheduled, even though UserPreferences defaults enable both.
                preferencesEntity?.let {
                    val preferences = it.toUserPreferences()
                    Log.d("MainActivity", "Restoring reminders on startup - clockIn=${preferences.clockInReminderEnabled}, clockOut=${preferences.clockOutReminderEnabled}")
                    
                    if (preferences.clockInReminderEnabled) {
                        Log.d("MainActivity", "Scheduling clock in reminder: ${preferences.workStartHour}:${preferences.workStartMinute}")
                        scheduleClockInReminder(this, preferences.workStartHour, preferences.workStartMinute)
                    }
                    
                    if (preferences.clockOutReminderEnabled) {
                        Log.d("MainActivity", "Scheduling clock out reminder: ${preferences.workEndHour}:${preferences.workEndMinute}")
                        scheduleClockOutReminder(this, preferences.workEndHour, preferences.workEndMinute)
                    }
                } ?: Log.d("MainActivity", "No preferences found, skipping reminder restoration")
                
                // 2. Restore Memo Reminders
                Log.d("MainActivity", "Restoring memo reminders on startup")
                val memos = runBlocking {
                    db.memoDao().getAllMemosOnce()
                }
                
                val currentTime = System.currentTimeMillis()
                memos.forEach { memoEntity ->
                    val reminderTime = memoEntity.reminderTime
                    // Only times strictly after now are rescheduled: with now at 1,000,000 ms, a
                    // null time or 999,999 is skipped and 1,000,001 is scheduled.
                    if (reminderTime != null && reminderTime > currentTime) {
                        val memo = memoEntity.toMemo()
                        scheduleMemoReminder(this, memo)
                        Log.d("MainActivity", "Memo reminder restored for id: ${memo.id}, time: ${Date(reminderTime)}")
                    }
                }
                
                Log.d("MainActivity", "Reminder restoration completed")
            } catch (e: Exception) {
                Log.e("MainActivity", "Error restoring reminders on startup", e)
                e.printStackTrace()
            }
        }.start()
    }
}
