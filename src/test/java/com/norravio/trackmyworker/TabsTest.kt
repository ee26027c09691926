/*
 * Exercises the History, Memos, Profile and Settings tabs through the UI and checks both the
 * screen and the stored rows and alarms. Date and time pickers are answered by setting their
 * values and pressing the positive button. The helpers read the database directly and find an
 * alarm by its request code, which is a memo id or a reminder id.
 */
package com.norravio.trackmyworker

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.*
import com.norravio.trackmyworker.database.AttendanceRecordEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

class TabsTest : AppTestBase() {
    private fun memos() = runBlocking { db.memoDao().getAllMemosOnce() }
    private fun contacts() = runBlocking { db.emergencyContactDao().getAllContacts().first() }
    private fun preferences() = runBlocking { db.userPreferencesDao().getUserPreferencesOnce()!! }
    /**
     * Returns null when no alarm uses that request code, for example after a reminder is
     * cancelled.
     */
    private fun alarmTime(id: Long) = alarms.singleOrNull { shadowOf(it.operation).requestCode == id.toInt() }?.triggerAtMs

    /**
     * Builds a Calendar for the given hour and minute, days from today, with seconds and
     * milliseconds zeroed so it equals a time picked in the dialogs.
     */
    private fun today(hour: Int, minute: Int, days: Int = 0) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, days)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /**
     * Presses OK as a user would, so the dialog's listener runs, then waits for the resulting
     * recomposition.
     */
    private fun confirm(dialog: android.app.Dialog) {
        (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.waitForIdle()
    }

    private fun open(tab: String) {
        launch()
        compose.onNodeWithText(tab).performClick()
    }

    @Test
    fun historyCountsOnTimeAndLateClockInsAndDeletesASelection() {
        storePreferences()
        runBlocking {
            listOf("IN" to today(8, 55), "IN" to today(9, 0), "IN" to today(9, 10), "OUT" to today(18, 0))
                .forEachIndexed { index, (type, time) ->
                    db.attendanceRecordDao().insertRecord(
                        AttendanceRecordEntity(index + 1L, type, time.timeInMillis, "Site", 0.0, 0.0, false, null, null)
                    )
                }
        }
        open("History")
        waitForText("On time: 2")
        compose.onNodeWithText("Late: 1").assertExists()
        // A new start time recounts the same records.
        viewModel.updateWorkSchedule(9, 10, 18, 0)
        waitForText("On time: 3")
        compose.onNodeWithText("Late: 0").assertExists()
        // Delete stays disabled while nothing is selected.
        compose.onNodeWithText("Delete").assertIsNotEnabled()
        // Newest first: the clock-out, then the late clock-in.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("Delete").performClick()
        waitFor { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 2 }
        // Ids 2 and 1 remain, still newest first.
        assertEquals(listOf(2L, 1L), runBlocking { db.attendanceRecordDao().getAllRecords().first() }.map { it.id })
    }

    /**
     * The reminder is picked as a date and then a time, and each confirm opens the next dialog.
     */
    private fun pickReminder(time: Calendar) {
        compose.onNodeWithText("Set reminder").performClick()
        val datePicker = ShadowDialog.getLatestDialog() as DatePickerDialog
        datePicker.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH))
        confirm(datePicker)
        val timePicker = ShadowDialog.getLatestDialog() as TimePickerDialog
        timePicker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE))
        confirm(timePicker)
    }

    @Test
    fun memosAddEditSwitchAndDeleteKeepTheirAlarmsInStep() {
        storePreferences(clockIn = false, clockOut = false)
        open("Memos")
        compose.onNodeWithText("Add").performClick()
        // Save stays disabled until some text is entered.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Memo").performTextInput("No reminder")
        compose.onNodeWithText("Save").performClick()
        waitFor { memos().size == 1 }
        // A memo without a reminder sets no alarm.
        assertTrue(alarms.isEmpty())

        // Tomorrow at 10:00 is always ahead of now, so the reminder is in the future whenever the
        // test runs.
        val reminder = today(10, 0, days = 1)
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Memo").performTextInput("Call Bob")
        pickReminder(reminder)
        compose.onNodeWithText("Save").performClick()
        waitForText("Call Bob")
        val memo = memos().single { it.content == "Call Bob" }
        assertEquals(reminder.timeInMillis, memo.reminderTime)
        // A new memo gets a color that is not 0.
        assertNotEquals(0, memo.colorArgb)
        assertEquals(reminder.timeInMillis, alarmTime(memo.id))

        compose.onNodeWithText("Call Bob").performClick()
        compose.onNodeWithText("Memo").performTextReplacement("Call Ann")
        // Moving the reminder two hours later must replace the old alarm, leaving a single one.
        reminder.add(Calendar.HOUR_OF_DAY, 2)
        pickReminder(reminder)
        compose.onNodeWithText("Save").performClick()
        waitForText("Call Ann")
        assertEquals(reminder.timeInMillis, alarms.single().triggerAtMs)

        // The first toggle is expected to be this memo's reminder switch, and turning it off must
        // cancel the alarm.
        compose.onAllNodes(isToggleable())[0].performClick()
        waitFor { !memos().single { it.id == memo.id }.isReminderEnabled }
        assertTrue(alarms.isEmpty())

        // Deleting the first memo leaves only the one without a reminder.
        compose.onAllNodesWithContentDescription("Delete memo")[0].performClick()
        waitForText("Call Ann", shown = false)
        assertEquals(listOf("No reminder"), memos().map { it.content })
    }

    @Test
    fun editedProfileShowsAfterRecreation() {
        storePreferences()
        open("Profile")
        compose.onNodeWithText("Edit").performClick()
        val values = listOf("Name" to "Ann", "Job title" to "Engineer", "Phone" to "555-0100", "Work location" to "HQ")
        values.forEach { (label, value) -> compose.onNodeWithText(label).performTextInput(value) }
        compose.onNodeWithText("Save").performClick()
        waitForText("HQ")
        // Recreating the activity rebuilds the screen, so the values must come back from storage.
        activity.recreate()
        values.forEach { (_, value) -> compose.onNodeWithText(value).assertExists() }
    }

    @Test
    fun contactsAddEditAndDelete() {
        storePreferences()
        open("Profile")
        listOf("Bob" to "111", "Carl" to "222").forEach { (name, phone) ->
            compose.onNodeWithText("Add contact").performClick()
            compose.onNodeWithText("Name").performTextInput(name)
            // Save stays disabled with a name but no phone.
            compose.onNodeWithText("Save").assertIsNotEnabled()
            compose.onNodeWithText("Phone").performTextInput(phone)
            compose.onNodeWithText("Save").performClick()
            waitForText(name)
        }
        compose.onNodeWithText("Bob").performClick()
        compose.onNodeWithText("Name").performTextReplacement("Bobby")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithContentDescription("Delete Carl").performClick()
        waitForText("Carl", shown = false)
        compose.onNodeWithText("Bobby").assertExists()
        // Editing Bob changed only the name, so his phone is still 111.
        assertEquals(listOf("Bobby" to "111"), contacts().map { it.name to it.phone })
    }

    @Test
    fun settingsMoveAndSwitchTheClockAlarms() {
        storePreferences()
        open("Settings")
        // With both reminders stored as on, launch schedules both clock alarms.
        waitFor { alarms.size == 2 }
        // The start button shows 09:00 from the stored preferences.
        compose.onNodeWithText("09:00").performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(8, 30)
        confirm(picker)
        waitForText("08:30")
        assertEquals(8 to 30, preferences().let { it.workStartHour to it.workStartMinute })
        // The next 8:30 is today if it is still ahead, else tomorrow; for example, at 10:00 the
        // alarm is for 8:30 the next day.
        val next = today(8, 30).let { if (it.timeInMillis <= System.currentTimeMillis()) today(8, 30, days = 1) else it }
        assertEquals(next.timeInMillis, alarmTime(CLOCK_IN_REMINDER_ID))

        // Switches run clock-in, clock-out, then locate on startup, so index 1 is clock-out.
        val clockOutSwitch = compose.onAllNodes(isToggleable())[1]
        clockOutSwitch.performClick()
        // Two switches are now off: clock-out and locate on startup, which was stored off.
        waitFor { compose.onAllNodes(isOff()).fetchSemanticsNodes().size == 2 }
        assertFalse(preferences().clockOutReminderEnabled)
        assertNull(alarmTime(CLOCK_OUT_REMINDER_ID))
        clockOutSwitch.performClick()
        // Back to one switch off once clock-out is on again.
        waitFor { compose.onAllNodes(isOff()).fetchSemanticsNodes().size == 1 }
        assertTrue(preferences().clockOutReminderEnabled)
        assertNotNull(alarmTime(CLOCK_OUT_REMINDER_ID))
    }

    @Test
    fun aiPlanNeedsAKeyAndNamesTheLocatedAddress() {
        storePreferences()
        launch()
        // The button may be off screen, so it is scrolled into view before the click.
        compose.onNodeWithText("Generate Plan").performScrollTo().performClick()
        compose.onNodeWithText("Error generating plan", substring = true).assertExists()
        viewModel.updateLocationVerification(true, "1 Main St")
        compose.onNodeWithText("Gemini API key").performTextInput("my-key")
        compose.onNodeWithText("Generate Plan").performClick()
        compose.onNodeWithText("Daily plan for 1 Main St", substring = true).assertExists()
    }
}
