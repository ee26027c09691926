/*
 * One clock-in or clock-out: when, where, on which Wi-Fi, and the watermarked photo's Uri.
 */
package com.norravio.trackmyworker

enum class AttendanceType { IN, OUT }

data class AttendanceRecord(
    val id: Long,
    val type: AttendanceType,
    val timestamp: Long,
    val locationAddress: String,
    val latitude: Double,
    val longitude: Double,
    val wifiConnected: Boolean,
    val wifiSsid: String?,
    val imageUri: String?
)
