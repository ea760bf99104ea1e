package com.zalrelin.ecofm.networkManager

/**
 * One iTunes search result; only the 100px artwork URL is read.
 */
data class Result(
    val artworkUrl100: String
)
