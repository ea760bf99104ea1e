/*
 * Holds the medium-size image URL; Serializable because Images, and so Post, contains it.
 */
package com.zalrelin.ecofm.networkManager

import java.io.Serializable

data class Medium(
        val url: String
): Serializable
