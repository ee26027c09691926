/*
 * Drives the Record tab through clocking in and out, saving and sharing the result card, and
 * locating. A click on a clock button starts the camera for a result, which the test answers
 * itself, and then the test polls the database until the record lands. Wi-Fi and the verified
 * location are set through shadows and the view model before the photo, so the stored record
 * carries known values.
 */
package com.norravio.trackmyworker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.MediaStore
import androidx.compose.ui.test.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.time.Duration

class RecordTabTest : AppTestBase() {
    /**
     * Newest first, as the DAO orders them.
     */
    private fun records() = runBlocking { db.attendanceRecordDao().getAllRecords().first() }

    // Clicks the clock button and answers the camera with a photo, or cancels it when photo is null.
    private fun takePhoto(label: String, photo: Bitmap?) {
        compose.onNodeWithText(label).performClick()
        compose.waitForIdle()
        // Takes the request that the click just started; it must be an image capture.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // Both results carry the same intent, so only the result code tells the screen whether a
        // photo was taken.
        val result = if (photo == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        shadowOf(activity).receiveResult(request.intent, result, Intent().putExtra("data", photo))
        compose.waitForIdle()
    }

    /**
     * Prepares a Wi-Fi connection named OfficeNet and a verified address, then checks that a
     * cancelled photo stores nothing before a real one stores the clock-in.
     */
    private fun clockIn() {
        storePreferences()
        // The network is marked as Wi-Fi through its capabilities, while the SSID is supplied
        // separately by the Wi-Fi manager.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            }
        )
        shadowOf(app.getSystemService(WifiManager::class.java))
            .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("OfficeNet") })
        launch()
        // Sets the verified location directly, bypassing the locator.
        viewModel.updateLocationVerification(true, "1 Main St", 31.2, 121.5)
        takePhoto("Clock In", null)
        assertTrue(records().isEmpty())
        takePhoto("Clock In", Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
        waitFor { records().isNotEmpty() }
    }

    @Test
    fun clockInAndOutStoreRecordsWithWatermarkedPhotos() {
        clockIn()
        val record = records().single()
        assertEquals(listOf("IN", "1 Main St", "OfficeNet"), listOf(record.type, record.locationAddress, record.wifiSsid))
        assertTrue(record.wifiConnected)
        // imageUri must be a file URI whose path names a non-empty file.
        assertTrue(File(Uri.parse(record.imageUri).path!!).length() > 0)
        compose.onNodeWithText("Success!").assertExists()
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("Success!").assertDoesNotExist()
        // The button reads Clock Out once the stored IN record reaches the screen.
        waitForText("Clock Out")
        takePhoto("Clock Out", Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
        waitFor { records().size == 2 }
        // first() is the newest record, which must be the clock-out.
        assertEquals("OUT", records().first().type)
    }

    @Test
    fun resultCardSavesToGalleryAndShares() {
        clockIn()
        compose.onNodeWithText("Save to Gallery").performClick()
        // Saving is expected to make exactly one insert, into the shared image collection.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Saved to Gallery", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Share").performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, and that intent must carry the image as its stream.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun locatingWithoutPermissionFailsAndWithAFedPositionIsVerified() {
        storePreferences()
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // With both location permissions denied, Locate has to ask for them.
        shadowOf(app).denyPermissions(*permissions)
        launch()
        compose.onNodeWithText("Locate").performClick()
        compose.waitForIdle()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(permissions, request.requestedPermissions)
        // Answers the request as the system would, with both denied; -1 is
        // PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(2) { -1 })
        compose.onNodeWithText("Location not verified: Location permission denied").assertExists()

        shadowOf(app).grantPermissions(*permissions)
        compose.onNodeWithText("Locate").performClick()
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Feeds a GPS fix up to 50 times, advancing the main looper a second each time, until the
        // view model reports the location as verified.
        for (i in 0 until 50) {
            if (viewModel.isLocationVerified) break
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 31.2; longitude = 121.5; accuracy = 5f; time = System.currentTimeMillis()
            })
            shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
            Thread.sleep(50) // AMap asks for GPS updates from its own thread
        }
        // Matched as a substring, so only the start of the shown latitude is checked.
        compose.onNodeWithText("Location verified: 31.19", substring = true).assertExists()
    }
}
