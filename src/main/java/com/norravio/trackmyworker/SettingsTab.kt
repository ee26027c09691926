/*
 * The Settings tab: work start and end times and the reminder switches. Every change schedules or
 * cancels the clock-in and clock-out alarms to match.
 */
package com.norravio.trackmyworker

import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Collects the preferences as Compose state, so each row redraws with the stored values once the
 * view model publishes a change; callbacks defined below read these values as they were when the
 * row was last composed.
 */
@Composable
fun SettingsTab(viewModel: MainViewModel) {
    val context = LocalContext.current
    val prefs by viewModel.preferences.collectAsState()

    // Saves start and end together, then re-arms only the reminders whose switch is on. A reminder
    // that is off stays unscheduled when its time moves. The enabled flags come from the prefs
    // captured at composition.
    fun saveSchedule(startHour: Int, startMinute: Int, endHour: Int, endMinute: Int) {
        viewModel.updateWorkSchedule(startHour, startMinute, endHour, endMinute)
        if (prefs.clockInReminderEnabled) scheduleClockInReminder(context, startHour, startMinute)
        if (prefs.clockOutReminderEnabled) scheduleClockOutReminder(context, endHour, endMinute)
    }

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each time row passes the other end's stored time unchanged, so picking 08:30 for the
        // start with the end at 18:00 saves 8, 30, 18, 0.
        TimeRow("Work start", prefs.workStartHour, prefs.workStartMinute) { hour, minute ->
            saveSchedule(hour, minute, prefs.workEndHour, prefs.workEndMinute)
        }
        TimeRow("Work end", prefs.workEndHour, prefs.workEndMinute) { hour, minute ->
            saveSchedule(prefs.workStartHour, prefs.workStartMinute, hour, minute)
        }
        // The stored flag and the alarm change together. Turning it on schedules the alarm at the
        // current start time, and turning it off cancels it by its id.
        SwitchRow("Clock-in reminder", prefs.clockInReminderEnabled) { on ->
            viewModel.togglePreference("clockInReminderEnabled", on)
            if (on) scheduleClockInReminder(context, prefs.workStartHour, prefs.workStartMinute)
            else cancelReminder(context, CLOCK_IN_REMINDER_ID)
        }
        SwitchRow("Clock-out reminder", prefs.clockOutReminderEnabled) { on ->
            viewModel.togglePreference("clockOutReminderEnabled", on)
            if (on) scheduleClockOutReminder(context, prefs.workEndHour, prefs.workEndMinute)
            else cancelReminder(context, CLOCK_OUT_REMINDER_ID)
        }
        // This switch stores only the flag; nothing here schedules or cancels anything for it.
        SwitchRow("Locate on startup", prefs.locationOnStartup) { viewModel.togglePreference("locationOnStartup", it) }
    }
}

@Composable
private fun TimeRow(label: String, hour: Int, minute: Int, onPicked: (Int, Int) -> Unit) {
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // The picker opens at the shown time in 24-hour mode and reports hour and minute only when
        // a time is set. The label pads both to two digits, so 8 and 30 read "08:30", which is the
        // text the tests click.
        OutlinedButton(onClick = {
            TimePickerDialog(context, { _, h, m -> onPicked(h, m) }, hour, minute, true).show()
        }) { Text("%02d:%02d".format(hour, minute)) }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
