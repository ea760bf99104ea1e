package com.zalrelin.ecofm.networkManager

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

class RadioImageParser {

    var gson: Gson = GsonBuilder().create()

    /**
     * Returns the first result's artworkUrl100, or an empty string for an empty body, no results
     * or malformed JSON.
     */
    fun parseRadioImage(str: String): String {
        return try {
            // Gson gives null for an empty body, and leaves results null when the key is missing.
            val response: RadioImageResponse? = gson.fromJson(str, RadioImageResponse::class.java)
            if (response?.results?.isNotEmpty() == true) {
                response.results.get(0).artworkUrl100
            } else {
                ""
            }
        } catch (e: JsonSyntaxException) {
            // Syntax errors are only printed, not rethrown.
            println(e)
            ""
        }
    }
}
