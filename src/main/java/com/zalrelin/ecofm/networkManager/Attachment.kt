/*
 * Holds one attachment's image set; must stay Serializable, since Post holds a list of these.
 */
package com.zalrelin.ecofm.networkManager

import java.io.Serializable

data class Attachment(
    val images: Images
): Serializable
