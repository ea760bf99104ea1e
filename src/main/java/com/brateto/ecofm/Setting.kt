/*
 * Holds one named on/off setting whose value a settings switch changes.
 */
package com.brateto.ecofm

class Setting(
    var name: String,
    var value: Boolean
)
