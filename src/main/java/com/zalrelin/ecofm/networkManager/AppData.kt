/*
 * Keeps the loaded post lists and a page counter in one process-wide singleton with replaceable
 * fields.
 */
package com.zalrelin.ecofm.networkManager

object AppData {
    var newsList = ArrayList<Post>()
    var page = 1
    var showsList = ArrayList<Post>()
    var localShowsList = ArrayList<Post>()
    var rubriciList = ArrayList<Post>()
}
