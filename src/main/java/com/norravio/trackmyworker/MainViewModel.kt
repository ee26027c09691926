/*
 * Acts as the screen-level state holder for an attendance tracker: it turns repository flows into
 * always-available StateFlows, records clock-ins and clock-outs, and manages memos, emergency
 * contacts, profile and work-schedule preferences. Writes build a new object from the current
 * StateFlow snapshot and then hand it to the repository in a viewModelScope coroutine, so the UI
 * sees the change only when the repository flow emits again. Timestamps for attendance records are
 * the device clock corrected by an offset fetched once from a network time service at startup. A
 * separate path sends a location-based prompt to a Gemini model and publishes the text and a
 * loading flag.
 */
package com.norravio.trackmyworker

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.ai.client.generativeai.GenerativeModel
import com.norravio.trackmyworker.database.AppDataRepository
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    // Difference between network time and device time, in milliseconds
    private var timeOffset: Long = 0L

    /**
     * Kotlin runs init blocks and property initializers in source order, so this fetch is launched
     * before the StateFlows below exist; it touches only timeOffset, so the order is harmless.
     */
    init {
        fetchNetworkTimeOffset()
    }
    
    /**
     * The key lives only in memory and is not passed to the repository here.
     */
    private val _geminiApiKey = MutableStateFlow("")
    val geminiApiKey = _geminiApiKey.asStateFlow()
    
    private val _geminiPlanResult = MutableStateFlow("")
    val geminiPlanResult = _geminiPlanResult.asStateFlow()
    /**
     * True only while getGeminiPlan's coroutine is running; the finally block resets it on success
     * and on failure.
     */
    private val _geminiIsLoading = MutableStateFlow(false)
    val geminiIsLoading = _geminiIsLoading.asStateFlow()

    private val repository = AppDataRepository(application)

    /**
     * Compose state, so changes trigger recomposition; it is not persisted.
     */
    var hasRequestedNotificationPermission by mutableStateOf(false)
    
    init {
        Log.d("MainViewModel", "MainViewModel initialized")
        // Runs asynchronously, so the StateFlows below may first show their defaults before stored
        // or default rows arrive.
        viewModelScope.launch { repository.ensureDefaultsExist() }
    }

    /**
     * These Compose-state fields are a live snapshot that addRecord copies into each new
     * attendance record.
     */
    var isLocationVerified by mutableStateOf(false)
    var currentLocationAddress by mutableStateOf("Locating...")
    var currentLatitude by mutableStateOf(0.0)
    var currentLongitude by mutableStateOf(0.0)
    var isWifiConnected by mutableStateOf(false)
    var currentWifiSsid by mutableStateOf<String?>(null)

    /**
     * Runs on the IO dispatcher with 3-second connect and read timeouts; until it finishes, or if
     * any step fails, timeoutOffset stays 0 and records use plain device time.
     */
    private fun fetchNetworkTimeOffset() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Query a public time service over HTTP
                val url = URL("http://worldtimeapi.org/api/timezone/Etc/UTC")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 3000
                connection.readTimeout = 3000
                
                if (connection.responseCode == 200) {
                    val response = InputStreamReader(connection.inputStream, Charsets.UTF_8).buffered().use { it.readText() }
                    // Captures the run of digits after "unixtime" and a colon, allowing whitespace
                    // around the colon.
                    val regex = Regex("unixtime(?:\\s*):(?:\\s*)(\\d+)")
                    val matchResult = regex.find(response)
                    if (matchResult != null) {
                        // Seconds to milliseconds, e.g. 1700000000 becomes 1700000000000; if the
                        // device then reads 1699999990000, the offset is +10000 ms.
                        val networkUnixTime = matchResult.groupValues[1].toLong() * 1000
                        val deviceTime = System.currentTimeMillis()
                        timeOffset = networkUnixTime - deviceTime
                    }
                }
                connection.disconnect()
            } catch (e: Exception) {
                // Ignore failure (network block, no internet) to use device time.
            }
        }
    }

    /**
     * Device time shifted by the fetched offset; before the fetch completes this is just
     * System.currentTimeMillis().
     */
    private fun getSecureTime(): Long {
        return System.currentTimeMillis() + timeOffset
    }
    
    fun updateGeminiApiKey(key: String) {
        _geminiApiKey.value = key
    }
    
    /**
     * Clears the previous result first, so observers see an empty string while loading is true.
     */
    fun getGeminiPlan(context: Context, locationContext: String? = null) {
        viewModelScope.launch {
            _geminiIsLoading.value = true
            _geminiPlanResult.value = ""
            try {
                val key = if (_geminiApiKey.value.isNotBlank()) _geminiApiKey.value else "YOUR_GEMINI_API_KEY"
                val generativeModel = GenerativeModel("gemini-2.5-flash", key)
                val locPart = locationContext ?: "Unknown"
                val prompt = "You are an AI planner. Create a daily schedule and plan based on my location: $locPart. Keep it concise, optimistic. Answer in English. Format important times and keywords in Markdown bold **text**. Reply with Markdown only."
                
                val response = generativeModel.generateContent(prompt)
                // The SDK's response text can be null; the fallback keeps the result non-empty.
                _geminiPlanResult.value = response.text ?: "No plan generated."
            } catch (e: Exception) {
                // Any failure, including network or key errors, becomes user-visible text instead
                // of propagating.
                _geminiPlanResult.value = "Error generating plan: ${e.localizedMessage}"
            } finally {
                _geminiIsLoading.value = false
            }
        }
    }

    // --- State ---
    val userProfile = repository.userProfileFlow.stateIn(viewModelScope, SharingStarted.Eagerly, UserProfile())
    /**
     * Eager sharing starts collection immediately, so .value is usable by isClockedIn and the
     * write methods even with no UI collector, though it may still hold the initial default.
     */
    val records = repository.allRecordsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val memos = repository.allMemosFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val preferences = repository.userPreferencesFlow.stateIn(viewModelScope, SharingStarted.Eagerly, UserPreferences())
    val emergencyContacts = repository.allContactsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Clock-ins at or before the configured work start time
    val onTimeArrivals = combine(records, preferences) { list, prefs ->
        val targetMinutes = prefs.workStartHour * 60 + prefs.workStartMinute
        // Compares local wall-clock minutes. With a start of 09:00 the target is 540; an IN record
        // at 08:59 (539) or exactly 09:00 (540) counts, while 09:01 (541) goes to lateArrivals.
        // OUT records are never counted.
        list.count { r ->
            val timeText = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(r.timestamp))
            val parts = timeText.split(":").map { it.toInt() }
            val minutes = parts[0] * 60 + parts[1]
            r.type == AttendanceType.IN && minutes <= targetMinutes
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Clock-ins after the configured work start time
    val lateArrivals = combine(records, preferences) { list, prefs ->
        val targetMinutes = prefs.workStartHour * 60 + prefs.workStartMinute
        list.count { r ->
            val timeText = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(r.timestamp))
            val parts = timeText.split(":").map { it.toInt() }
            val minutes = parts[0] * 60 + parts[1]
            r.type == AttendanceType.IN && minutes > targetMinutes
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Active clock-in status
    fun isClockedIn(): Boolean {
        // Uses the newest record by timestamp regardless of list order; an empty list gives null,
        // so the result is false.
        val last = records.value.maxByOrNull { it.timestamp }
        return last?.type == AttendanceType.IN
    }

    /**
     * Coordinates default to 0.0 when the caller only knows an address.
     */
    fun updateLocationVerification(isVerified: Boolean, address: String, lat: Double = 0.0, lon: Double = 0.0) {
        isLocationVerified = isVerified
        currentLocationAddress = address
        currentLatitude = lat
        currentLongitude = lon
    }

    fun updateWifiStatus(isConnected: Boolean, ssid: String?) {
        isWifiConnected = isConnected
        currentWifiSsid = ssid
    }

    /**
     * The record is returned immediately while the insert runs asynchronously, so it appears in
     * records only after the repository emits.
     */
    fun addRecord(type: AttendanceType, imageUri: String?) : AttendanceRecord {
        val secureTime = getSecureTime()
        // The id and timestamp share the same corrected time value.
        val newRecord = AttendanceRecord(
            id = secureTime,
            type = type,
            timestamp = secureTime,
            locationAddress = currentLocationAddress,
            latitude = currentLatitude,
            longitude = currentLongitude,
            wifiConnected = isWifiConnected,
            wifiSsid = currentWifiSsid,
            imageUri = imageUri
        )
        viewModelScope.launch { repository.insertRecord(newRecord) }
        return newRecord
    }

    fun deleteRecords(ids: Set<Long>) {
        viewModelScope.launch { repository.deleteRecords(ids) }
    }

    /**
     * Fields are overwritten from the arguments, but a null avatarUri keeps the existing avatar.
     */
    fun updateUserProfile(name: String, title: String, phone: String, loc: String, avatarUri: Uri?) {
        val currentProfile = userProfile.value
        val updated = currentProfile.copy(
            name = name, jobTitle = title, phone = phone, workLocation = loc,
            avatarUri = avatarUri ?: currentProfile.avatarUri
        )
        viewModelScope.launch { repository.saveUserProfile(updated) }
    }

    fun addEmergencyContact(name: String, phone: String, avatarUri: Uri?) {
        // The id comes from raw device time, not the corrected time used for attendance records.
        val newContact = EmergencyContact(System.currentTimeMillis(), name, phone, avatarUri)
        viewModelScope.launch { repository.insertContact(newContact) }
    }

    fun updateEmergencyContact(id: Long, name: String, phone: String, avatarUri: Uri?) {
        // Looks only in the current snapshot; an unknown id returns without writing. Unlike the
        // profile update, a null avatarUri here clears the avatar.
        val contact = emergencyContacts.value.find { it.id == id } ?: return
        val updated = contact.copy(name = name, phone = phone, avatarUri = avatarUri)
        viewModelScope.launch { repository.updateContact(updated) }
    }

    fun deleteEmergencyContact(id: Long) {
        viewModelScope.launch { repository.deleteContact(id) }
    }

    fun addMemo(content: String, timestamp: Long?, isEnabled: Boolean): Memo {
        // Each memo gets a random pastel color from generateRandomColor, chosen once at creation
        // and kept by later copies.
        val newMemo = Memo(System.currentTimeMillis(), content, timestamp, isEnabled, generateRandomColor())
        viewModelScope.launch { repository.insertMemo(newMemo) }
        return newMemo
    }

    fun updateMemo(id: Long, content: String, timestamp: Long?, isEnabled: Boolean): Memo? {
        // Returns null when the id is not in the current snapshot; otherwise returns the updated
        // memo before it is persisted.
        val memo = memos.value.find { it.id == id } ?: return null
        val updated = memo.copy(content = content, reminderTime = timestamp, isReminderEnabled = isEnabled)
        viewModelScope.launch { repository.updateMemo(updated) }
        return updated
    }

    fun deleteMemo(id: Long) {
        viewModelScope.launch { repository.deleteMemo(id) }
    }

    fun toggleMemoReminder(id: Long, isEnabled: Boolean): Memo? {
        val memo = memos.value.find { it.id == id } ?: return null
        val updated = memo.copy(isReminderEnabled = isEnabled)
        viewModelScope.launch { repository.updateMemo(updated) }
        return updated
    }

    fun updateWorkSchedule(startHour: Int, startMin: Int, endHour: Int, endMin: Int) {
        viewModelScope.launch {
            // Other preference fields are taken from the snapshot at the moment the coroutine
            // runs.
            repository.updatePreferences(
                preferences.value.copy(
                    workStartHour = startHour,
                    workStartMinute = startMin,
                    workEndHour = endHour,
                    workEndMinute = endMin
                )
            )
        }
    }

    /**
     * Only the three listed keys change anything; any other key writes the current preferences
     * back unchanged.
     */
    fun togglePreference(key: String, value: Boolean) {
        viewModelScope.launch {
            val curr = preferences.value
            repository.updatePreferences(
                when (key) {
                    "clockOutReminderEnabled" -> curr.copy(clockOutReminderEnabled = value)
                    "clockInReminderEnabled" -> curr.copy(clockInReminderEnabled = value)
                    "locationOnStartup" -> curr.copy(locationOnStartup = value)
                    else -> curr
                }
            )
        }
    }

    private fun generateRandomColor(): Color {
        // Hue is uniform over 0–360 with fixed saturation 0.4 and value 0.9, giving light, muted
        // colors, e.g. hue 120 gives a soft green.
        val hsv = floatArrayOf(Random.nextFloat() * 360, 0.4f, 0.9f)
        return Color(android.graphics.Color.HSVToColor(hsv))
    }
}
