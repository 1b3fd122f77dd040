/*
 * Cursor extensions that read a column by name and return null instead of failing when the column
 * is absent or the read throws.
 */
package com.galmelix.childprovider

import android.database.Cursor

fun Cursor.getStringOrNull(columnName:String):String?{
    try {
        val columnIndex =  getColumnIndex(columnName)
        // getColumnIndex returns -1 for an unknown column name.
        if (columnIndex == -1)
            return null
        return getString(columnIndex)
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}
fun Cursor.getIntOrNull(columnName:String):Int?{
    try {
        val columnIndex =  getColumnIndex(columnName)
        if (columnIndex == -1)
            return null
        return getInt(columnIndex)
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}
