/*
 * The History tab: the on-time and late counts, every record newest first, and a checkbox on each
 * record so that a selection can be deleted at once.
 */
package com.norravio.trackmyworker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun HistoryTab(viewModel: MainViewModel) {
    val records by viewModel.records.collectAsState()
    val onTime by viewModel.onTimeArrivals.collectAsState()
    val late by viewModel.lateArrivals.collectAsState()
    var selected by remember { mutableStateOf(emptySet<Long>()) }

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("On time: $onTime", style = MaterialTheme.typography.titleMedium)
            Text("Late: $late", style = MaterialTheme.typography.titleMedium)
            Button(
                onClick = { viewModel.deleteRecords(selected); selected = emptySet() },
                enabled = selected.isNotEmpty()
            ) { Text("Delete") }
        }
        LazyColumn {
            items(records, key = { it.id }) { record ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = record.id in selected,
                        onCheckedChange = { selected = if (it) selected + record.id else selected - record.id }
                    )
                    Column(Modifier.padding(vertical = 4.dp)) {
                        Text(
                            (if (record.type == AttendanceType.IN) "Clock In" else "Clock Out") + "  " +
                                formatDateTime(record.timestamp)
                        )
                        Text(record.locationAddress, style = MaterialTheme.typography.bodySmall)
                        if (record.wifiConnected && record.wifiSsid != null) {
                            Text("Wi-Fi: ${record.wifiSsid}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
