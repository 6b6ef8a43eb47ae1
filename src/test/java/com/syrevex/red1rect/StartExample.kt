/*
 * Reads the calls file line by line and skips blank lines and lines that begin with #. Each
 * remaining line splits into channel, method and an optional JSON object, which plain turns into
 * Kotlin maps, lists and byte arrays before the call. After a start, the loop waits up to 15 s for
 * any new event before it runs the next line.
 */
package com.syrevex.red1rect

import java.io.File

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start, not a test: Android (Robolectric) launches MainActivity, and the absent UI sends
 * each call of the file named by -Dcalls, one a line as `channel method {json arguments}`.
 * Every reply and every event the app sends back is printed; a VPN start is let finish first. An array of numbers is a byte array.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val host = AndroidHost { println("event $it") }
        for (line in File(System.getProperty("calls")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            // A limit of 3 keeps any spaces inside the JSON in the third part. A line with a
            // single word has no parts[1] and throws.
            val parts = line.trim().split(Regex("\\s+"), 3)
            @Suppress("UNCHECKED_CAST")
            val args = parts.getOrNull(2)?.let { plain(JSONObject(it)) as Map<String, Any?> }
            // Counts the events before the call, so the wait below only ends on an event that
            // arrived after it.
            val events = host.events.size
            println("${parts[0]} ${parts[1]} -> ${host.call(parts[0], parts[1], args).text}")
            // As a UI would, the next call waits for the event that tells how a VPN start ended.
            if (parts[1] == "start") host.runUntil(15000) { host.events.size > events }
        }
    }

    /**
     * Converts recursively. A non-empty array of only Ints becomes a ByteArray, each value cut by
     * toByte, so [1, 300] gives 1 and 44. An empty or mixed array stays a List.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> List(value.length()) { plain(value.get(it)) }.let { list ->
            if (list.isNotEmpty() && list.all { it is Int }) ByteArray(list.size) { (list[it] as Int).toByte() } else list
        }
        // org.json uses JSONObject.NULL for a JSON null, so such a member becomes a Kotlin null in
        // the map.
        JSONObject.NULL -> null
        else -> value
    }
}
