/*
 * Decodes a JSON body whose top-level categories array maps onto Category, using a default Gson
 * with no naming policy, and returns that list as decoded.
 */
package com.zalrelin.ecofm.networkManager

import com.google.gson.Gson
import com.google.gson.GsonBuilder

class CategoryParser {

    private var gson: Gson = GsonBuilder().create()

    fun getCategories(string: String): List<Category> {
        val response = gson.fromJson(string, CategoryResponse::class.java)
        return response.categories
    }
}
