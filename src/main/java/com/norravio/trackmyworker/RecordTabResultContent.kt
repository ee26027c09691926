/*
 * Builds the success card of the record result dialog from Compose state the caller owns. The
 * shown bitmap is checked and converted inside a remembered block, so the checks and logs run
 * again only when displayBitmap changes rather than on every recomposition. A null conversion
 * result swaps in a placeholder. Save and Share work on capturedBitmap rather than displayBitmap,
 * hand it to saveBitmapToGallery or shareBitmap, and turn any thrown exception into a short toast.
 * Done writes false into showResultDialog before calling onRecordComplete.
 */
package com.norravio.trackmyworker

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Card content shown once a record has been taken: the watermarked photo,
 * buttons to save or share it, and a button that closes the result dialog.
 */
@Composable
internal fun ColumnScope.RecordTabResultContent(
    displayBitmap: Bitmap,
    onRecordComplete: () -> Unit,
    context: Context,
    capturedBitmap: MutableState<Bitmap?>,
    showResultDialog: MutableState<Boolean>,
) {
    // Content is top-aligned and centered horizontally inside 16dp padding, nested in the caller's
    // ColumnScope.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Success!",
            color = Color(0xFF22C55E),
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(16.dp))
        // Inspect the bitmap and convert it once per bitmap; null means it cannot be drawn.
        val imageBitmap: ImageBitmap? = remember(displayBitmap) {
            var res: ImageBitmap?
            try {
                // Config, size, byte count and flags go to logcat under the RecordTab tag, so a
                // failed display can be diagnosed from the log alone.
                Log.d("RecordTab", "--- Bitmap Inspection ---")
                Log.d("RecordTab", "Config: ${displayBitmap.config}")
                Log.d(
                    "RecordTab",
                    "Size: ${displayBitmap.width}x${displayBitmap.height}",
                )
                Log.d("RecordTab", "ByteCount: ${displayBitmap.byteCount}")
                Log.d("RecordTab", "IsRecycled: ${displayBitmap.isRecycled}")
                Log.d("RecordTab", "IsMutable: ${displayBitmap.isMutable}")
                // A recycled bitmap has released its pixels and cannot be drawn, so the block
                // yields null without attempting the conversion.
                if (displayBitmap.isRecycled) {
                    Log.e("RecordTab", "CRITICAL ERROR: displayBitmap is already recycled!")
                    res = null
                } else {
                    // A null config is only logged, and conversion still goes ahead.
                    if (displayBitmap.config == null) {
                        Log.w("RecordTab", "WARNING: Bitmap config is null, this might cause issues.")
                    }
                    Log.d("RecordTab", "Calling prepareToDraw()...")
                    // Calling prepareToDraw before converting keeps any exception it raises inside
                    // this try, so the failure ends in the placeholder instead of escaping the
                    // block.
                    displayBitmap.prepareToDraw()
                    Log.d("RecordTab", "prepareToDraw() passed.")
                    Log.d("RecordTab", "Converting bitmap to ImageBitmap...")
                    res = displayBitmap.asImageBitmap()
                    Log.d("RecordTab", "Conversion successful!")
                }
            } catch (e: Throwable) {
                Log.e("RecordTab", "Error creating ImageBitmap", e)
                val runtime = Runtime.getRuntime()
                // Integer division truncates to whole megabytes, e.g. 157,286,400 used bytes logs
                // as 150MB and 1,048,575 bytes logs as 0MB.
                val usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024
                val maxMemory = runtime.maxMemory() / 1024 / 1024
                Log.e("RecordTab", "Memory Info: Used ${usedMemory}MB / Max ${maxMemory}MB")
                res = null
            }
            res
        }
        if (imageBitmap != null) {
            // Fit scaling keeps the whole photo visible at full width with its aspect ratio, and
            // the clip rounds its corners by 8dp.
            Image(
                bitmap = imageBitmap,
                contentDescription = "Watermarked Photo",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Fit,
            )
        } else {
            // When conversion gave null, a grey 200dp-high box with centered red text takes the
            // photo's place.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .background(Color.LightGray),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Failed to display image",
                    color = Color.Red,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            FilledTonalButton(onClick = {
                try {
                    // A null capturedBitmap makes the not-null assertion throw
                    // NullPointerException, which the catch turns into the failure toast. The
                    // success toast appears only after saveBitmapToGallery returns without
                    // throwing.
                    val bitmapToSave = capturedBitmap.value!!
                    // The file name embeds System.currentTimeMillis(), so saves made in different
                    // milliseconds get different names.
                    saveBitmapToGallery(context, bitmapToSave, "ATTENDANCE_${System.currentTimeMillis()}.jpg")
                    Toast.makeText(context, "Saved to Gallery", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Log.e("RecordTab", "Error saving image to gallery", e)
                    Toast.makeText(context, "Failed to save image", Toast.LENGTH_SHORT).show()
                }
            }) {
                Text("Save to Gallery")
            }
            FilledTonalButton(onClick = {
                try {
                    // Null is handled the same way as in save, ending in the "Failed to share
                    // image" toast. Sharing shows no toast on success.
                    val bitmapToShare = capturedBitmap.value!!
                    shareBitmap(context, bitmapToShare)
                } catch (e: Exception) {
                    Log.e("RecordTab", "Error sharing image", e)
                    Toast.makeText(context, "Failed to share image", Toast.LENGTH_SHORT).show()
                }
            }) {
                Text("Share")
            }
        }
        Spacer(Modifier.height(8.dp))
        // The dialog flag is cleared before onRecordComplete runs, so the callback already sees
        // showResultDialog as false.
        Button(
            onClick = {
                showResultDialog.value = false
                onRecordComplete()
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Done")
        }
    }
}
