/*
 * Converts between the app's models (attendance records, memos, profile, preferences, emergency
 * contacts) and their database entities. Each DAO query flow is mapped into models, and any
 * failure is logged and replaced by an empty list or a default model. Suspend methods convert
 * models to entities before writing. Profile and preferences are single rows: ensureDefaultsExist
 * inserts one for each when absent, but the flows already turn a missing row into a default model.
 * Every conversion goes through the private extension functions at the end, so a field added to a
 * model must be handled in both directions there.
 */
package com.norravio.trackmyworker.database

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.norravio.trackmyworker.AttendanceRecord
import com.norravio.trackmyworker.AttendanceType
import com.norravio.trackmyworker.EmergencyContact
import com.norravio.trackmyworker.Memo
import com.norravio.trackmyworker.UserPreferences
import com.norravio.trackmyworker.UserProfile
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

class AppDataRepository(application: Application) {

    /**
     * One database instance obtained from the application context; every DAO below is taken from
     * it.
     */
    private val database = AppDatabase.getInstance(application)
    private val attendanceRecordDao = database.attendanceRecordDao()
    private val memoDao = database.memoDao()
    private val userProfileDao = database.userProfileDao()
    private val userPreferencesDao = database.userPreferencesDao()
    private val emergencyContactDao = database.emergencyContactDao()

    private val repositoryScope = MainScope()

    // 数据流：Flow 错误时记录日志并发射默认值
    val allRecordsFlow: Flow<List<AttendanceRecord>> =
        attendanceRecordDao.getAllRecords().map { entities ->
            entities.map { entity -> entity.toAttendanceRecord() }
        }.catch { e ->
            Log.e("AppDataRepository", "allRecordsFlow error", e)
            // catch only handles failures upstream of it, from the query or from the mapping, such
            // as an unknown type name reaching valueOf. After emitting the empty list the flow
            // completes, so collectors get no further updates until they collect again.
            emit(emptyList())
        }

    val allMemosFlow: Flow<List<Memo>> =
        memoDao.getAllMemos().map { entities ->
            entities.map { entity -> entity.toMemo() }
        }.catch { e ->
            Log.e("AppDataRepository", "allMemosFlow error", e)
            // Same fallback rule as the records flow: an error yields one empty list and then ends
            // the stream.
            emit(emptyList())
        }

    /**
     * A missing profile row arrives as null and becomes a default UserProfile, so collectors never
     * see null, even before ensureDefaultsExist has run.
     */
    val userProfileFlow: Flow<UserProfile> =
        userProfileDao.getUserProfile().map { entity ->
            entity?.toUserProfile() ?: UserProfile()
        }.catch { e ->
            Log.e("AppDataRepository", "userProfileFlow error", e)
            emit(UserProfile())
        }

    /**
     * Same null-to-default mapping as the profile flow, with UserPreferences() as the fallback.
     */
    val userPreferencesFlow: Flow<UserPreferences> =
        userPreferencesDao.getUserPreferences().map { entity ->
            entity?.toUserPreferences() ?: UserPreferences()
        }.catch { e ->
            Log.e("AppDataRepository", "userPreferencesFlow error", e)
            emit(UserPreferences())
        }

    val allContactsFlow: Flow<List<EmergencyContact>> =
        emergencyContactDao.getAllContacts().map { entities ->
            entities.map { entity -> entity.toEmergencyContact() }
        }.catch { e ->
            Log.e("AppDataRepository", "allContactsFlow error", e)
            emit(emptyList())
        }

    /**
     * Reads each single-row table once and inserts defaults built from the model's no-argument
     * constructor only when the read returns null, so existing stored values are left untouched.
     */
    suspend fun ensureDefaultsExist() {
        try {
            // Ensure default profile exists
            val profile = userProfileDao.getUserProfileOnce()
            if (profile == null) {
                val defaultProfile = UserProfile()
                // The id is fixed at 1 here, whereas the profile mapper below passes no id and
                // leaves it to the entity's own default.
                val defaultProfileEntity = UserProfileEntity(
                    id = 1,
                    name = defaultProfile.name,
                    jobTitle = defaultProfile.jobTitle,
                    phone = defaultProfile.phone,
                    workLocation = defaultProfile.workLocation,
                    avatarUri = null
                )
                userProfileDao.insertOrUpdateProfile(defaultProfileEntity)
            }

            // Ensure default preferences exist
            val prefs = userPreferencesDao.getUserPreferencesOnce()
            if (prefs == null) {
                val defaultPrefs = UserPreferences()
                val defaultPrefsEntity = UserPreferencesEntity(
                    id = 1,
                    workStartHour = defaultPrefs.workStartHour,
                    workStartMinute = defaultPrefs.workStartMinute,
                    workEndHour = defaultPrefs.workEndHour,
                    workEndMinute = defaultPrefs.workEndMinute,
                    locationOnStartup = defaultPrefs.locationOnStartup,
                    clockInReminderEnabled = defaultPrefs.clockInReminderEnabled,
                    clockOutReminderEnabled = defaultPrefs.clockOutReminderEnabled
                )
                userPreferencesDao.insertOrUpdatePreferences(defaultPrefsEntity)
            }
        } catch (e: Exception) {
            // Any failure is logged and swallowed, so callers cannot tell whether defaults were
            // written. A failure in the profile step also skips the preferences step, because both
            // sit in one try.
            Log.e("AppDataRepository", "Error during initialization", e)
        }
    }

    // --- AttendanceRecord operations ---

    suspend fun insertRecord(record: AttendanceRecord) {
        attendanceRecordDao.insertRecord(record.toEntity())
    }

    suspend fun deleteRecords(ids: Set<Long>) {
        // Because ids arrive as a Set, the list handed to the DAO holds no duplicates.
        attendanceRecordDao.deleteRecordsByIds(ids.toList())
    }

    suspend fun getRecordById(id: Long): AttendanceRecord? {
        val entity = attendanceRecordDao.getRecordById(id)
        // Returns null when no row matches. An unknown stored type name throws here instead of
        // being absorbed as in allRecordsFlow.
        return entity?.toAttendanceRecord()
    }

    // --- Memo operations ---

    suspend fun insertMemo(memo: Memo) {
        memoDao.insertMemo(memo.toEntity())
    }

    suspend fun updateMemo(memo: Memo) {
        memoDao.updateMemo(memo.toEntity())
    }

    suspend fun deleteMemo(id: Long) {
        memoDao.deleteMemoById(id)
    }

    suspend fun getMemoById(id: Long): Memo? {
        val entity = memoDao.getMemoById(id)
        return entity?.toMemo()
    }

    // --- UserProfile operations ---

    suspend fun saveUserProfile(profile: UserProfile) {
        userProfileDao.insertOrUpdateProfile(profile.toEntity())
    }

    // --- UserPreferences operations ---

    suspend fun updatePreferences(preferences: UserPreferences) {
        userPreferencesDao.insertOrUpdatePreferences(preferences.toEntity())
    }

    // --- EmergencyContact operations ---

    suspend fun insertContact(contact: EmergencyContact) {
        emergencyContactDao.insertContact(contact.toEntity())
    }

    suspend fun updateContact(contact: EmergencyContact) {
        emergencyContactDao.updateContact(contact.toEntity())
    }

    suspend fun deleteContact(id: Long) {
        emergencyContactDao.deleteContactById(id)
    }

    suspend fun getContactById(id: Long): EmergencyContact? {
        val entity = emergencyContactDao.getContactById(id)
        return entity?.toEmergencyContact()
    }

    // --- Mapping Extension Functions ---

    private fun AttendanceRecord.toEntity() = AttendanceRecordEntity(
        id = id,
        type = type.name,
        timestamp = timestamp,
        locationAddress = locationAddress,
        latitude = latitude,
        longitude = longitude,
        wifiConnected = wifiConnected,
        wifiSsid = wifiSsid,
        imageUri = imageUri
    )

    /**
     * The type is stored by enum name, so renaming an AttendanceType constant makes existing rows
     * fail valueOf with IllegalArgumentException.
     */
    private fun AttendanceRecordEntity.toAttendanceRecord() = AttendanceRecord(
        id = id,
        type = AttendanceType.valueOf(type),
        timestamp = timestamp,
        locationAddress = locationAddress,
        latitude = latitude,
        longitude = longitude,
        wifiConnected = wifiConnected,
        wifiSsid = wifiSsid,
        imageUri = imageUri
    )

    /**
     * The color is stored as a packed ARGB Int, for example Color.Red becomes 0xFFFF0000, which is
     * -65536 as an Int, and Color(colorArgb) unpacks it on read.
     */
    private fun Memo.toEntity() = MemoEntity(
        id = id,
        content = content,
        reminderTime = reminderTime,
        isReminderEnabled = isReminderEnabled,
        colorArgb = color.toArgb()
    )

    /**
     * No id is passed, so every save uses the entity's default id. ensureDefaultsExist builds its
     * entity directly and sets id 1 instead.
     */
    private fun UserProfile.toEntity() = UserProfileEntity(
        name = name,
        jobTitle = jobTitle,
        phone = phone,
        workLocation = workLocation,
        avatarUri = avatarUri?.toString()
    )

    /**
     * A stored null stays null; any other string is parsed back into a Uri, the inverse of
     * toString in the mapper above.
     */
    private fun UserProfileEntity.toUserProfile() = UserProfile(
        name = name,
        jobTitle = jobTitle,
        phone = phone,
        workLocation = workLocation,
        avatarUri = avatarUri?.let { Uri.parse(it) }
    )

    private fun EmergencyContact.toEntity() = EmergencyContactEntity(
        id = id,
        name = name,
        phone = phone,
        avatarUri = avatarUri?.toString()
    )

    /**
     * Same null-preserving Uri round trip as the profile mapping. The contact id is carried
     * through in both directions, unlike the profile's.
     */
    private fun EmergencyContactEntity.toEmergencyContact() = EmergencyContact(
        id = id,
        name = name,
        phone = phone,
        avatarUri = avatarUri?.let { Uri.parse(it) }
    )

    /**
     * Like the profile mapper, this passes no id, so the entity default applies on every save.
     */
    private fun UserPreferences.toEntity() = UserPreferencesEntity(
        workStartHour = workStartHour,
        workStartMinute = workStartMinute,
        workEndHour = workEndHour,
        workEndMinute = workEndMinute,
        locationOnStartup = locationOnStartup,
        clockInReminderEnabled = clockInReminderEnabled,
        clockOutReminderEnabled = clockOutReminderEnabled
    )
}

fun MemoEntity.toMemo() = Memo(
    id = id,
    content = content,
    reminderTime = reminderTime,
    isReminderEnabled = isReminderEnabled,
    color = Color(colorArgb)
)

/**
 * Field-for-field inverse of UserPreferences.toEntity in the repository. A new preference must be
 * added to both mappers and to the default entity in ensureDefaultsExist.
 */
fun UserPreferencesEntity.toUserPreferences() = UserPreferences(
    workStartHour = workStartHour,
    workStartMinute = workStartMinute,
    workEndHour = workEndHour,
    workEndMinute = workEndMinute,
    locationOnStartup = locationOnStartup,
    clockInReminderEnabled = clockInReminderEnabled,
    clockOutReminderEnabled = clockOutReminderEnabled
)
