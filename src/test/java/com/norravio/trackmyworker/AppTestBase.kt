/*
 * Gives each Robolectric test shortcuts to the shared database, the scheduled alarms and the
 * activity's view model, plus helpers for waiting. A test usually stores preferences, then
 * launches, then drives the screen through the compose rule. waitFor and waitForText poll rather
 * than assert once. After each test the scenario is closed before the database, and the singleton
 * is cleared so the next test builds a new one.
 */
package com.norravio.trackmyworker

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norravio.trackmyworker.database.AppDatabase
import com.norravio.trackmyworker.database.UserPreferencesEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Starts MainActivity as the app does, on a fresh database each test, with the permissions granted.
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * An empty compose rule attaches to the activity that the scenario launches instead of
     * starting its own.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var activity: MainActivity
    /**
     * Stays null until launch is called, so a test that never launches has no scenario to close.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    val app: Application get() = ApplicationProvider.getApplicationContext()
    val db: AppDatabase get() = AppDatabase.getInstance(app)
    /**
     * Read again on every access, so it reflects alarms set or cancelled since the last look.
     */
    val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * Resolved from the activity, so it is the same view model the screen uses. It is only valid
     * after launch.
     */
    val viewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]

    @Before
    fun grantPermissions() {
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    // The database is one instance per process, which outlives each test's application and activity.
    @After
    fun closeDatabase() {
        scenario?.close()
        db.close()
        // Clearing the private instance field by reflection makes the next getInstance build a new
        // database for the next test's application.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Writes the single preferences row with a 9:00 to 18:00 day. Both clock reminders default to
     * on and locate on startup defaults to off.
     */
    fun storePreferences(locationOnStartup: Boolean = false, clockIn: Boolean = true, clockOut: Boolean = true) =
        runBlocking {
            db.userPreferencesDao().insertOrUpdatePreferences(
                UserPreferencesEntity(1, 9, 0, 18, 0, locationOnStartup, clockIn, clockOut)
            )
        }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }.also { scenario = it }

    /**
     * Runs the tasks already queued on the main looper, such as work posted by fired alarms.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Fails the test if the condition is still false after 10 seconds.
     */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { condition() }

    // Room delivers a change to the screen a little after it is stored.
    fun waitForText(text: String, shown: Boolean = true) =
        waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }
}
