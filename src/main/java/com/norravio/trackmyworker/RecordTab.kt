/*
 * The Record tab: clock in or out with a camera photo, the location (AMap, one-shot) and the Wi-Fi
 * state, and the AI plan card. Each photo gets a watermark with the record's time, type, address
 * and Wi-Fi name, is kept as a JPEG in the app's files, and is shown in the result dialog.
 */
package com.norravio.trackmyworker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.norravio.trackmyworker.database.AppDatabase
import com.norravio.trackmyworker.database.toUserPreferences
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val locationPermissions =
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

@Composable
fun RecordTab(viewModel: MainViewModel) {
    val context = LocalContext.current
    viewModel.records.collectAsState().value // recompose when the records change
    val clockedIn = viewModel.isClockedIn()
    val capturedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val showResultDialog = remember { mutableStateOf(false) }

    val permissionRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        if (granted.values.any { it }) locate(context, viewModel)
        else viewModel.updateLocationVerification(false, "Location permission denied")
    }
    val requestLocation = {
        if (ContextCompat.checkSelfPermission(context, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            locate(context, viewModel)
        } else {
            permissionRequest.launch(locationPermissions)
        }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { photo ->
        if (photo == null) return@rememberLauncherForActivityResult
        refreshWifiStatus(context, viewModel)
        val type = if (viewModel.isClockedIn()) AttendanceType.OUT else AttendanceType.IN
        val file = File(context.filesDir, "record_${System.currentTimeMillis()}.jpg")
        val record = viewModel.addRecord(type, Uri.fromFile(file).toString())
        val marked = watermark(photo, record)
        file.outputStream().use { marked.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        capturedBitmap.value = marked
        showResultDialog.value = true
    }

    LaunchedEffect(Unit) {
        refreshWifiStatus(context, viewModel)
        // Read from the database: the view model's preferences may not have loaded yet.
        val preferences = AppDatabase.getInstance(context).userPreferencesDao().getUserPreferencesOnce()
        if ((preferences?.toUserPreferences() ?: UserPreferences()).locationOnStartup && !viewModel.isLocationVerified) {
            requestLocation()
        }
    }

    Column(
        Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(if (clockedIn) "Status: Clocked in" else "Status: Clocked out", style = MaterialTheme.typography.titleLarge)
        Button(onClick = { camera.launch(null) }, modifier = Modifier.fillMaxWidth()) {
            Text(if (clockedIn) "Clock Out" else "Clock In")
        }
        Text(
            (if (viewModel.isLocationVerified) "Location verified: " else "Location not verified: ") +
                viewModel.currentLocationAddress
        )
        OutlinedButton(onClick = requestLocation) { Text("Locate") }
        Text(
            if (viewModel.isWifiConnected) "Wi-Fi: ${viewModel.currentWifiSsid ?: "connected"}"
            else "Wi-Fi: not connected"
        )
        AiPlanCard(viewModel)
    }

    val bitmap = capturedBitmap.value
    if (showResultDialog.value && bitmap != null) {
        Dialog(onDismissRequest = { showResultDialog.value = false }) {
            Card {
                RecordTabResultContent(
                    displayBitmap = bitmap,
                    onRecordComplete = { Toast.makeText(context, "Record saved", Toast.LENGTH_SHORT).show() },
                    context = context,
                    capturedBitmap = capturedBitmap,
                    showResultDialog = showResultDialog,
                )
            }
        }
    }
}

@Composable
private fun AiPlanCard(viewModel: MainViewModel) {
    val context = LocalContext.current
    val apiKey by viewModel.geminiApiKey.collectAsState()
    val plan by viewModel.geminiPlanResult.collectAsState()
    val loading by viewModel.geminiIsLoading.collectAsState()
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("AI Plan", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = apiKey,
                onValueChange = viewModel::updateGeminiApiKey,
                label = { Text("Gemini API key") },
                singleLine = true
            )
            Button(onClick = { viewModel.getGeminiPlan(context, viewModel.currentLocationAddress) }, enabled = !loading) {
                Text("Generate Plan")
            }
            if (loading) CircularProgressIndicator()
            if (plan.isNotEmpty()) Text(boldMarkdown(plan))
        }
    }
}

// Shows the parts between ** pairs in bold.
private fun boldMarkdown(text: String) = buildAnnotatedString {
    text.split("**").forEachIndexed { index, part ->
        if (index % 2 == 1) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) } else append(part)
    }
}

private fun refreshWifiStatus(context: Context, viewModel: MainViewModel) {
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val onWifi = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    @Suppress("DEPRECATION")
    val ssid = wifi.connectionInfo?.ssid?.trim('"')
    viewModel.updateWifiStatus(onWifi, ssid.takeIf { onWifi && it != WifiManager.UNKNOWN_SSID })
}

// One-shot fix through AMap; without an address the coordinates stand in for it.
private fun locate(context: Context, viewModel: MainViewModel) {
    try {
        val client = AMapLocationClient(context.applicationContext)
        client.setLocationOption(AMapLocationClientOption().apply { isOnceLocation = true })
        client.setLocationListener { location ->
            if (location != null && location.errorCode == 0) {
                val address = location.address.takeUnless { it.isNullOrBlank() }
                    ?: "${location.latitude}, ${location.longitude}"
                viewModel.updateLocationVerification(true, address, location.latitude, location.longitude)
            } else {
                viewModel.updateLocationVerification(
                    false, "Location failed (${location?.errorCode}): ${location?.errorInfo}"
                )
            }
            client.onDestroy()
        }
        client.startLocation()
    } catch (e: Exception) {
        viewModel.updateLocationVerification(false, "Location failed: ${e.message}")
    }
}

private fun watermark(photo: Bitmap, record: AttendanceRecord): Bitmap {
    val marked = photo.copy(Bitmap.Config.ARGB_8888, true)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        textSize = marked.width / 20f
        setShadowLayer(2f, 1f, 1f, android.graphics.Color.BLACK)
    }
    val lines = listOfNotNull(
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(record.timestamp)),
        if (record.type == AttendanceType.IN) "Clock In" else "Clock Out",
        record.locationAddress,
        record.wifiSsid?.takeIf { record.wifiConnected }?.let { "Wi-Fi: $it" }
    )
    val canvas = Canvas(marked)
    lines.forEachIndexed { index, line ->
        canvas.drawText(line, paint.textSize / 2, marked.height - paint.textSize * (lines.size - index - 0.5f), paint)
    }
    return marked
}
