/*
 * Holds one memo's text, display color and optional reminder settings, keyed by id.
 */
package com.norravio.trackmyworker

import androidx.compose.ui.graphics.Color

data class Memo(
    val id: Long,
    val content: String,
    val reminderTime: Long?, // Trigger time in millis
    val isReminderEnabled: Boolean,
    val color: Color
)
