/*
 * Reads child profiles and device details from a content provider and maps each cursor row to a
 * Child or DeviceInfo object. Each public query parses its URI and queries with no projection,
 * selection or sort order. It returns an empty list when the resolver gives back a null cursor.
 * Otherwise it walks the rows with moveToNext, hands each one to a private mapper, and closes the
 * cursor before returning the list.
 */
package com.galmelix.childprovider

import android.content.Context
import android.database.Cursor
import android.net.Uri

object BoeChildUtils {
    //Child数据库相关
    const val COLUMN_ID = "id"
    const val COLUMN_NICK_NAME = "nickName" //昵称
    const val COLUMN_HEAD_PHOTO = "headPhoto" //头像名称
    const val COLUMN_HEAD_PHOTO_URL = "headPhotoUrl" //头像地址
    const val COLUMN_SLOGAN = "slogan" //签名
    const val COLUMN_SEX = "sex"
    const val COLUMN_BIRTH = "birth" //生日
    const val COLUMN_CREATE_UID = "createUid"
    const val COLUMN_GRADE = "grade"
    const val COLUMN_PARENT_PHONE = "parentPhone"
    const val LAUNCHER_MAC = "launcherMac"
    const val LAUNCHER_SN = "launcherSN"
    /**
     * The three URIs share one authority; the child and child/currentItem paths are read by the
     * same mapper, so both must expose the same columns.
     */
    val allUrl = "content://com.galmelix.homeworklauncher.childprovider/child"
    val deviceInfoUrl = "content://com.galmelix.homeworklauncher.childprovider/deviceInfo"
    val childInfoUrl = "content://com.galmelix.homeworklauncher.childprovider/child/currentItem"
    fun queryAllChildren(appContext: Context): MutableList<Child> {
        val uri = Uri.parse(allUrl)
        val cursor = appContext.contentResolver.query(uri, null, null, null, null)?: return arrayListOf()
        val beans: MutableList<Child> = ArrayList()
        try {
            while (cursor.moveToNext()) {
                val bean: Child = createBean(cursor)
                beans.add(bean)
            }
        } finally {
            // Closing in finally releases the cursor even when createBean throws on a row.
            cursor.close()
        }
        return beans
    }

    /**
     * Returns a list rather than a single Child: it holds as many rows as the provider sends for
     * currentItem, possibly none.
     */
    fun queryCurrentChild(appContext: Context): MutableList<Child> {
        val uri = Uri.parse(childInfoUrl)
        val cursor = appContext.contentResolver.query(
            uri,
            null,
            null,
            null,
            null
        ) ?: return arrayListOf()
        val beans: MutableList<Child> = ArrayList()
        try {
            while (cursor.moveToNext()) {
                val bean: Child = createBean(cursor)
                beans.add(bean)
            }
        } finally {
            cursor.close()
        }
        return beans
    }

    /**
     * Maps the row the cursor is currently on, so the caller must already have moved it with
     * moveToNext. Fields up to createUid are read by direct column index. parentPhone, grade and
     * headPhotoUrl go through getStringOrNull, so a missing column gives null; a null grade then
     * becomes "" because Child.grade is non-null.
     */
    private fun createBean(cursor: Cursor): Child {
        val id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID))
        val nickName = cursor.getString(cursor.getColumnIndex(COLUMN_NICK_NAME))
        val headPhoto = cursor.getString(cursor.getColumnIndex(COLUMN_HEAD_PHOTO))
        val slogan = cursor.getString(cursor.getColumnIndex(COLUMN_SLOGAN))
        val sex = cursor.getInt(cursor.getColumnIndex(COLUMN_SEX))
        val birth = cursor.getString(cursor.getColumnIndex(COLUMN_BIRTH))
        val createUid = cursor.getString(cursor.getColumnIndex(COLUMN_CREATE_UID))
        val parentPhone = cursor.getStringOrNull(COLUMN_PARENT_PHONE)
        val grade = cursor.getStringOrNull(COLUMN_GRADE)?:""
        return Child(
            id,
            nickName,
            headPhoto,
            slogan,
            sex,
            birth,
            createUid,
            parentPhone,
            grade
        ).apply {
            // serverHeadUrl is not a constructor parameter of Child, so it is set after
            // construction.
            this.serverHeadUrl = cursor.getStringOrNull(COLUMN_HEAD_PHOTO_URL)
        }
    }
fun queryDeviceInfo(appContext: Context): MutableList<DeviceInfo> {
    val uri = Uri.parse(deviceInfoUrl)
    val cursor = appContext.contentResolver.query(uri, null, null, null, null)?: return arrayListOf()
    val beans: MutableList<DeviceInfo> = ArrayList()
    while (cursor.moveToNext()) {
        val bean: DeviceInfo = createDeviceInfoBean(cursor)
        beans.add(bean)
    }
    cursor.close()
    return beans
}
/**
 * A row lacking launcherSN or launcherMac gives a DeviceInfo with that field null.
 */
private fun createDeviceInfoBean(cursor: Cursor): DeviceInfo {
        val sn = cursor.getStringOrNull(LAUNCHER_SN)
        val mac = cursor.getStringOrNull(LAUNCHER_MAC)
        return DeviceInfo(
            sn,
            mac,
        )
    }
}
