/*
 * Top-level shape Gson fills from a news response, so the JSON key must be posts.
 */
package com.zalrelin.ecofm.networkManager

data class NewsResponse (
    val posts: List<Post>
)
