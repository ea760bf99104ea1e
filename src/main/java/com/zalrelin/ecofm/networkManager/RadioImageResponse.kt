/*
 * Gson fills results from the JSON, and RadioImageParser reads only the first entry's
 * artworkUrl100.
 */
package com.zalrelin.ecofm.networkManager

data class RadioImageResponse(
    var results: List<Result>
)
