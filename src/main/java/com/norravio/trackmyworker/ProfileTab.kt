/*
 * The Profile tab: the user's profile with an edit form, and the emergency contacts with forms to
 * add and edit them. Avatars come from the system photo picker.
 */
package com.norravio.trackmyworker

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun ProfileTab(viewModel: MainViewModel) {
    val profile by viewModel.userProfile.collectAsState()
    val contacts by viewModel.emergencyContacts.collectAsState()
    var editingProfile by remember { mutableStateOf(false) }
    var showContactForm by remember { mutableStateOf(false) }
    var editingContact by remember { mutableStateOf<EmergencyContact?>(null) }

    Column(
        Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Avatar(profile.avatarUri, 72)
        Text(profile.name, style = MaterialTheme.typography.titleLarge)
        Text(profile.jobTitle)
        Text(profile.phone)
        Text(profile.workLocation)
        Button(onClick = { editingProfile = true }) { Text("Edit") }
        Text("Emergency contacts", style = MaterialTheme.typography.titleMedium)
        contacts.forEach { contact ->
            Row(
                Modifier.fillMaxWidth().clickable { editingContact = contact; showContactForm = true },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Avatar(contact.avatarUri, 40)
                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    Text(contact.name)
                    Text(contact.phone, style = MaterialTheme.typography.bodySmall)
                }
                IconButton(onClick = { viewModel.deleteEmergencyContact(contact.id) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete ${contact.name}")
                }
            }
        }
        OutlinedButton(onClick = { editingContact = null; showContactForm = true }) { Text("Add contact") }
    }

    if (editingProfile) {
        FormDialog(
            "Edit profile",
            listOf("Name" to profile.name, "Job title" to profile.jobTitle, "Phone" to profile.phone,
                "Work location" to profile.workLocation),
            profile.avatarUri,
            requireAll = false,
            onDismiss = { editingProfile = false }
        ) { values, avatar ->
            viewModel.updateUserProfile(values[0], values[1], values[2], values[3], avatar)
            editingProfile = false
        }
    }
    if (showContactForm) {
        val contact = editingContact
        FormDialog(
            if (contact == null) "Add contact" else "Edit contact",
            listOf("Name" to (contact?.name ?: ""), "Phone" to (contact?.phone ?: "")),
            contact?.avatarUri,
            requireAll = true,
            onDismiss = { showContactForm = false }
        ) { values, avatar ->
            if (contact == null) viewModel.addEmergencyContact(values[0], values[1], avatar)
            else viewModel.updateEmergencyContact(contact.id, values[0], values[1], avatar)
            showContactForm = false
        }
    }
}

@Composable
private fun Avatar(uri: Uri?, sizeDp: Int) {
    val context = LocalContext.current
    val bitmap = remember(uri) {
        uri?.let { runCatching { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }.getOrNull() }
    }
    if (bitmap != null) {
        Image(
            bitmap.asImageBitmap(), contentDescription = "Avatar",
            modifier = Modifier.size(sizeDp.dp).clip(CircleShape), contentScale = ContentScale.Crop
        )
    }
}

// A form of labelled text fields and an avatar; with requireAll, Save waits until every field is filled.
@Composable
private fun FormDialog(
    title: String,
    fields: List<Pair<String, String>>,
    avatar: Uri?,
    requireAll: Boolean,
    onDismiss: () -> Unit,
    onSave: (List<String>, Uri?) -> Unit
) {
    val values = remember { mutableStateListOf(*fields.map { it.second }.toTypedArray()) }
    var chosenAvatar by remember { mutableStateOf(avatar) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) chosenAvatar = uri
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                fields.forEachIndexed { index, (label, _) ->
                    OutlinedTextField(value = values[index], onValueChange = { values[index] = it }, label = { Text(label) })
                }
                Avatar(chosenAvatar, 48)
                OutlinedButton(onClick = {
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) { Text("Choose avatar") }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(values.toList(), chosenAvatar) },
                enabled = !requireAll || values.all { it.isNotBlank() }
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
