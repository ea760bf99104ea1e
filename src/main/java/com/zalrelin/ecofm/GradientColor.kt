package com.zalrelin.ecofm

/**
 * Specifies a start and end color for gradient
 */
class GradientColor(var color1: Int, var color2: Int)
