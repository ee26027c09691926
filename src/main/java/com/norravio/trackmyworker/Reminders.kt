/*
 * Schedules the app's alarms. Every alarm is a broadcast to MemoBroadcastReceiver, which posts the
 * content extra as a notification: memo reminders fire once at the memo's time, while the clock-in
 * and clock-out reminders repeat daily. Each alarm has its own PendingIntent (request code = memo id
 * or a fixed clock id), so scheduling it again replaces it.
 */
package com.norravio.trackmyworker

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

const val CLOCK_IN_REMINDER_ID = 1001L
const val CLOCK_OUT_REMINDER_ID = 1002L

private fun reminderIntent(context: Context, id: Long, content: String = ""): PendingIntent {
    val intent = Intent(context, MemoBroadcastReceiver::class.java)
        .putExtra("memo_id", id)
        .putExtra("memo_content", content)
    return PendingIntent.getBroadcast(
        context, id.toInt(), intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}

private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

fun cancelReminder(context: Context, id: Long) {
    alarmManager(context).cancel(reminderIntent(context, id))
}

// A disabled reminder, or one with no time, cancels the memo's alarm instead.
fun scheduleMemoReminder(context: Context, memo: Memo) {
    val time = memo.reminderTime
    if (!memo.isReminderEnabled || time == null) return cancelReminder(context, memo.id)
    val alarms = alarmManager(context)
    val pendingIntent = reminderIntent(context, memo.id, memo.content)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent)
    } else {
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent)
    }
}

fun scheduleClockInReminder(context: Context, hour: Int, minute: Int) =
    scheduleDailyReminder(context, CLOCK_IN_REMINDER_ID, hour, minute, "Time to clock in!")

fun scheduleClockOutReminder(context: Context, hour: Int, minute: Int) =
    scheduleDailyReminder(context, CLOCK_OUT_REMINDER_ID, hour, minute, "Time to clock out!")

// First fires at the next hour:minute (tomorrow if that has passed today), then every day.
private fun scheduleDailyReminder(context: Context, id: Long, hour: Int, minute: Int, content: String) {
    val next = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
    }
    alarmManager(context).setRepeating(
        AlarmManager.RTC_WAKEUP, next.timeInMillis, AlarmManager.INTERVAL_DAY,
        reminderIntent(context, id, content)
    )
}
