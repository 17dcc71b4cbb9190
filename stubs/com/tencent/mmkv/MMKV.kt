/*
 * Keeps each id in a SharedPreferences file of that name, committing every encode synchronously,
 * where MMKV uses its own memory-mapped files.
 */
package com.tencent.mmkv

import android.content.Context

/**
 * Stand-in for Tencent's MMKV, whose native library does not load on the JVM: the members the
 * app calls, keeping values in SharedPreferences.
 */
class MMKV private constructor(private val id: String) {
    private val prefs get() = context.getSharedPreferences(id, Context.MODE_PRIVATE)

    fun decodeInt(key: String, defaultValue: Int) = prefs.getInt(key, defaultValue)

    fun decodeLong(key: String, defaultValue: Long) = prefs.getLong(key, defaultValue)

    fun decodeBool(key: String, defaultValue: Boolean) = prefs.getBoolean(key, defaultValue)

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun encode(key: String, value: Int) = prefs.edit().putInt(key, value).commit()

    fun encode(key: String, value: Long) = prefs.edit().putLong(key, value).commit()

    fun encode(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).commit()

    fun encode(key: String, value: String?) = prefs.edit().putString(key, value).commit()

    companion object {
        private lateinit var context: Context

        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.path + "/mmkv"
        }

        fun defaultMMKV() = MMKV("mmkv.default")
    }
}
