package com.norravio.trackmyworker

import android.net.Uri

// The worker's own profile, a single stored row
data class UserProfile(
    val name: String = "",
    val jobTitle: String = "",
    val phone: String = "",
    val workLocation: String = "",
    val avatarUri: Uri? = null
)
