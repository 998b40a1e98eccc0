/*
 * Passes info and warning messages straight to android.util.Log, returning its result.
 */
package com.melmetro.mitao.utils

import android.util.Log

object LogUtil {
    fun i(tag: String, msg: String) = Log.i(tag, msg)
    fun w(tag: String, msg: String) = Log.w(tag, msg)
}
