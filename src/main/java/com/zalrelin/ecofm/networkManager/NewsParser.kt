/*
 * Turns a JSON body's top-level posts array into Post objects with a default Gson, returning that
 * list directly.
 */
package com.zalrelin.ecofm.networkManager

import com.google.gson.Gson
import com.google.gson.GsonBuilder

class NewsParser {

    private var gson: Gson = GsonBuilder().create()

    fun parseNews(string: String): List<Post> {
        val response = gson.fromJson(string, NewsResponse::class.java)
        return response.posts
    }
}
