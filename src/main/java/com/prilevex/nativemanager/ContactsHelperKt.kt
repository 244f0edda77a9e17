@file:JvmName("ContactsHelperKt")

package com.prilevex.nativemanager

import android.database.Cursor

/**
 * The column must be in the query projection; otherwise getColumnIndex returns -1.
 */
fun Cursor.getStringValue(column: String): String? {
    val index = getColumnIndex(column)
    return this.getString(index)
}

fun Cursor.getIntValue(column: String): Int {
    val index = getColumnIndex(column)
    return this.getInt(index)
}
