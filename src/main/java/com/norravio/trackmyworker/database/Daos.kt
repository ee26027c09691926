/*
 * Declares the Room queries for each table. List reads return Flows that emit again whenever their
 * table changes, while single-row reads and all writes are suspend calls. Inserts use REPLACE, so
 * saving a row whose id already exists overwrites that row. The profile and preferences DAOs read
 * only the row with id 1, which matches the single-row entities.
 */
package com.norravio.trackmyworker.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AttendanceRecordDao {
    /**
     * Newest first by timestamp, so callers and tests take the first element as the latest record.
     */
    @Query("SELECT * FROM attendance_records ORDER BY timestamp DESC")
    fun getAllRecords(): Flow<List<AttendanceRecordEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecord(record: AttendanceRecordEntity)

    /**
     * Ids that match no row are simply skipped.
     */
    @Query("DELETE FROM attendance_records WHERE id IN (:ids)")
    suspend fun deleteRecordsByIds(ids: List<Long>)

    @Query("SELECT * FROM attendance_records WHERE id = :id")
    suspend fun getRecordById(id: Long): AttendanceRecordEntity?
}

@Dao
interface MemoDao {
    /**
     * Highest id first.
     */
    @Query("SELECT * FROM memos ORDER BY id DESC")
    fun getAllMemos(): Flow<List<MemoEntity>>

    /**
     * A one-shot read with no ordering, for callers that need the rows once rather than as a
     * stream.
     */
    @Query("SELECT * FROM memos")
    suspend fun getAllMemosOnce(): List<MemoEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMemo(memo: MemoEntity)

    @Update
    suspend fun updateMemo(memo: MemoEntity)

    @Query("DELETE FROM memos WHERE id = :id")
    suspend fun deleteMemoById(id: Long)

    @Query("SELECT * FROM memos WHERE id = :id")
    suspend fun getMemoById(id: Long): MemoEntity?
}

@Dao
interface UserProfileDao {
    /**
     * Emits null while no profile row has been stored.
     */
    @Query("SELECT * FROM user_profile WHERE id = 1")
    fun getUserProfile(): Flow<UserProfileEntity?>

    @Query("SELECT * FROM user_profile WHERE id = 1")
    suspend fun getUserProfileOnce(): UserProfileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateProfile(profile: UserProfileEntity)
}

@Dao
interface UserPreferencesDao {
    /**
     * Emits null until a preferences row is stored, for example on a fresh database.
     */
    @Query("SELECT * FROM user_preferences WHERE id = 1")
    fun getUserPreferences(): Flow<UserPreferencesEntity?>

    @Query("SELECT * FROM user_preferences WHERE id = 1")
    suspend fun getUserPreferencesOnce(): UserPreferencesEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdatePreferences(preferences: UserPreferencesEntity)
}

@Dao
interface EmergencyContactDao {
    /**
     * Ordered by ascending id, unlike memos.
     */
    @Query("SELECT * FROM emergency_contacts ORDER BY id")
    fun getAllContacts(): Flow<List<EmergencyContactEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContact(contact: EmergencyContactEntity)

    @Update
    suspend fun updateContact(contact: EmergencyContactEntity)

    @Query("DELETE FROM emergency_contacts WHERE id = :id")
    suspend fun deleteContactById(id: Long)

    @Query("SELECT * FROM emergency_contacts WHERE id = :id")
    suspend fun getContactById(id: Long): EmergencyContactEntity?
}
