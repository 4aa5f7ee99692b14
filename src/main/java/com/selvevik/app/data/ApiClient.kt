package com.selvevik.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The messenger server's REST client; the WebSockets share [http] and derive their URL from [baseUrl]. */
object ApiClient {
    /** The server's base URL; runs and tests point it at the server stand-in. */
    @Volatile var baseUrl = "https://messenger.example"

    val http: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /** The WebSocket URL of [path]: baseUrl with http(s) turned into ws(s). */
    fun wsUrl(path: String) = baseUrl.replaceFirst("http", "ws") + path

    fun get(path: String): JSONObject = call(Request.Builder().url(baseUrl + path).build())

    fun post(path: String, body: JSONObject): JSONObject = call(Request.Builder().url(baseUrl + path)
        .post(body.toString().toRequestBody("application/json".toMediaType())).build())

    /** (ok, null) on success; (false, the server's error text) on an error answer; (false, null) if unreachable. */
    fun postResult(path: String, body: JSONObject): Pair<Boolean, String?> = try {
        post(path, body); true to null
    } catch (e: ServerError) {
        false to e.text
    } catch (_: IOException) {
        false to null
    }

    class ServerError(val code: Int, val text: String) : IOException("HTTP $code: $text")

    private fun call(request: Request): JSONObject = http.newCall(request).execute().use { r ->
        val text = r.body?.string().orEmpty()
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (!r.isSuccessful) throw ServerError(r.code, json?.optString("error")?.ifEmpty { null } ?: text)
        json ?: JSONObject()
    }
}
