package com.zalrelin.ecofm.util

import android.content.Context
import android.content.res.Resources

/**
 * Width of the device's screen in pixels.
 */
fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

/**
 * Converts density-independent pixels to pixels for the context's display.
 */
fun convertDpToPixel(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density
