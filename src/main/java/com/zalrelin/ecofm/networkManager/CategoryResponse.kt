/*
 * Top-level shape Gson fills from a category response, so the JSON key must be categories.
 */
package com.zalrelin.ecofm.networkManager

data class CategoryResponse (
    val categories: List<Category>
)
