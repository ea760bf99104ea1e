package com.zalrelin.ecofm.networkManager

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Asynchronous HTTP GET. Both callbacks run on OkHttp's thread, so callers post view work to the
 * UI thread themselves.
 */
class NetworkManager {

    /**
     * success gets the body of a 2xx answer; fail is called on a network error or any other status.
     */
    fun run(url: String, success: (String) -> Unit, fail: () -> Unit) {
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                fail()
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.use { if (it.isSuccessful) it.body()?.string() else null }
                if (body != null) success(body) else fail()
            }
        })
    }

    companion object {
        // One client for the whole app, so every request shares its connection pool and threads.
        private val client = OkHttpClient()
    }
}
