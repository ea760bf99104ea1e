package com.zalrelin.ecofm.networkManager

import java.io.Serializable

/**
 * Field names are the JSON keys as written, since the parser's Gson has no naming policy. Must
 * stay Serializable, as a Post holds a list of these.
 */
data class Category(
    var id: Long,
    var slug: String,
    var title: String,
    var description: String,
    var parent: Long,
    var post_count: Long
): Serializable
