package com.zalrelin.ecofm.networkManager

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

class RadioImageParser {

    var gson: Gson = GsonBuilder().create()

    /**
     * Returns the first result's artworkUrl100, or an empty string for no results or malformed
     * JSON.
     */
    fun parseRadioImage(str: String): String {
        return try {
            val response = gson.fromJson(str, RadioImageResponse::class.java)
            if (response.results.isNotEmpty()) {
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
