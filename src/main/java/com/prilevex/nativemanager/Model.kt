/*
 * Converts a Date to whole seconds since the epoch by dividing milliseconds by 1000.
 */
package com.prilevex.nativemanager

import java.util.Date

fun Date.toEpochSeconds(): Long {
    // Integer division drops the remainder, so 1999 ms gives 1.
    return this.time / 1000
}
