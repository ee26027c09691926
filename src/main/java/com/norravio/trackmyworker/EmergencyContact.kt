package com.norravio.trackmyworker

import android.net.Uri

// A person to call in an emergency, keyed by id
data class EmergencyContact(
    val id: Long,
    val name: String,
    val phone: String,
    val avatarUri: Uri?
)
