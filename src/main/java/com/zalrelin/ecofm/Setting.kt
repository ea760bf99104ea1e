/*
 * Holds one switchable option: a display name and its on/off state.
 */
package com.zalrelin.ecofm

class Setting(
        var name : String,
        var value : Boolean
)
