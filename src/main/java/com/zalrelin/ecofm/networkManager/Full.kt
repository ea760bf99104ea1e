/*
 * Holds the full-size image URL; Serializable because Images, and so Post, contains it.
 */
package com.zalrelin.ecofm.networkManager

import java.io.Serializable

data class Full(
        val url: String
): Serializable
