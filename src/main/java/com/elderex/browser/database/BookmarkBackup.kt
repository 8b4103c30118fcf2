package com.elderex.browser.database

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Keeps a copy of the bookmarks as a JSON file in the app's own files. */
object BookmarkBackup {
    private const val FILE_NAME = "bookmarks_backup.json"

    private fun file(context: Context) = File(context.filesDir, FILE_NAME)

    fun backup(context: Context, bookmarks: List<BookmarkEntity>) {
        val arr = JSONArray()
        bookmarks.forEach {
            arr.put(JSONObject().put("id", it.id).put("title", it.title).put("url", it.url).put("sortOrder", it.sortOrder))
        }
        file(context).writeText(arr.toString())
    }

    fun hasBackup(context: Context) = file(context).exists()

    fun restore(context: Context): List<BookmarkEntity> = try {
        val arr = JSONArray(file(context).readText())
        (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            BookmarkEntity(obj.getLong("id"), obj.getString("title"), obj.getString("url"), obj.getInt("sortOrder"))
        }
    } catch (_: Exception) { emptyList() }

    fun clearBackup(context: Context) {
        file(context).delete()
    }
}
