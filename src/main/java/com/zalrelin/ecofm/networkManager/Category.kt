package com.zalrelin.ecofm.networkManager

/**
 * Field names are the JSON keys as written, since the parser's Gson has no naming policy.
 */
data class Category(
    var id: Long,
    var slug: String,
    var title: String,
    var description: String,
    var parent: Long,
    var post_count: Long
)
