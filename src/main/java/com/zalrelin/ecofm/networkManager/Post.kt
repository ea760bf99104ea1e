/*
 * One post as decoded from JSON, with its attachments and categories; it is Serializable, so every
 * nested type must be too.
 */
package com.zalrelin.ecofm.networkManager

import java.io.Serializable

data class Post(
    val title: String,
    val content: String,
    val excerpt: String,
    val url: String,
    val attachments : List<Attachment>,
    var thumbnail: String,
    var categories: List<Category>
): Serializable
