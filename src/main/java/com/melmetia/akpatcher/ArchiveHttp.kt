/*
 * The HTTPS exchange behind ArchiveClient: OkHttp sends the method, headers and body (bytes, or the
 * file streamed) and returns the status and the response text.
 */
package com.melmetia.akpatcher

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class ArchiveRequest(val url: String, val method: String, val headers: Map<String, String>, val body: ByteArray?, val file: File? = null)

class ArchiveResponse(val code: Int, val body: String)

object ArchiveHttp {
    private val client = OkHttpClient()

    fun execute(request: ArchiveRequest): ArchiveResponse {
        val type = request.headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.toMediaTypeOrNull()
        val body = request.file?.asRequestBody(type) ?: request.body?.toRequestBody(type)
        val call = Request.Builder().url(request.url).method(request.method, body)
        request.headers.forEach { (name, value) -> call.header(name, value) }
        return client.newCall(call.build()).execute().use { ArchiveResponse(it.code, it.body?.string().orEmpty()) }
    }
}
