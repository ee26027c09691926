package com.norravio.trackmyworker

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartupTest : AppTestBase() {
    @Test
    fun appStartsWithFiveTabs() {
        launch()
        listOf("Record", "History", "Memos", "Profile", "Settings").forEach {
            compose.onNodeWithText(it).assertExists()
        }
    }
}
