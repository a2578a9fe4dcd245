/*
 * Sends requests over HttpURLConnection on the IO dispatcher and returns each 2xx reply body
 * parsed as a JSONObject; any other status throws ApiException carrying that status. The base URL
 * is the sysalia.api.url system property when set, else BuildConfig.API_URL, with path appended.
 * Once token is set, every later call sends it as a bearer header.
 */
package com.sysalia.admin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

class ApiException(val status: Int) : Exception("HTTP $status")

class PendingAction(val path: String, val body: JSONObject) { val key = "${UUID.randomUUID()}" }

/**
 * Builds the list by index, so an element that is not an object makes getJSONObject throw.
 */
fun objects(array: JSONArray) = List(array.length()) { array.getJSONObject(it) }

class Api {
    var token: String? = null

    suspend fun request(path: String, body: JSONObject? = null, key: String? = null) = withContext(Dispatchers.IO) {
        val connection = URL((System.getProperty("sysalia.api.url") ?: BuildConfig.API_URL) + path).openConnection() as HttpURLConnection
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        key?.let { connection.setRequestProperty("Idempotency-Key", it) }
        if (body != null) connection.apply {
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
            outputStream.use { it.write("$body".toByteArray()) }
        }
        // Redirects and other non-2xx codes end the call here, before the response body is read.
        if (connection.responseCode !in 200..299) throw ApiException(connection.responseCode)
        JSONObject(connection.inputStream.reader().readText())
    }
}
