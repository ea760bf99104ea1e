/*
 * Pairs the full and medium image variants; must stay Serializable along with the Post holding it.
 */
package com.zalrelin.ecofm.networkManager

import java.io.Serializable

data class Images(
        val full: Full,
        val medium: Medium
): Serializable
