/*
 * Holds process-wide values in a companion object: two fixed string codes and four mutable flags
 * that any caller can read or change.
 */
package com.fenletor.common

class DataHelper {
    companion object{
        @JvmStatic
        val versionCode = "3.0.0"
        @JvmStatic
        val agentCode = "c"
        @JvmStatic
        var serviceEnabled = true
        @JvmStatic
        var printerStatus = -1
        @JvmStatic
        var sufficientTableModeEnabled = false
        @JvmStatic
        var breakTimeModeEnabled = false
    }
}
