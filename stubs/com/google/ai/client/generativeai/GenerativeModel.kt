/*
 * Stand-in for the Gemini client (com.google.ai.client.generativeai), which no registry here serves
 * and whose service can't be reached. Like the service it refuses a blank or placeholder key; for
 * any other key it answers with a short Markdown day plan for the location named in the prompt.
 */
package com.google.ai.client.generativeai

class GenerateContentResponse(val text: String?)

class GenerativeModel(val modelName: String, private val apiKey: String) {
    suspend fun generateContent(prompt: String): GenerateContentResponse {
        if (apiKey.isBlank() || apiKey == "YOUR_GEMINI_API_KEY") {
            throw IllegalArgumentException("API key not valid. Please pass a valid API key.")
        }
        val location = Regex("location: (.*?)\\.(\\s|$)").find(prompt)?.groupValues?.get(1) ?: "your workplace"
        return GenerateContentResponse(
            """
            **Daily plan for $location**
            - **09:00** Clock in at $location and review today's tasks
            - **12:00** Lunch break
            - **14:00** Focus on the most important work
            - **18:00** Wrap up and clock out
            """.trimIndent()
        )
    }
}
