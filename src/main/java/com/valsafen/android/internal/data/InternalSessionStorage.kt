/*
 * Stores string properties by name in a private SharedPreferences file called SessionStorage.
 * Reads return null for absent names, and every change is written with commit, which blocks until
 * it is saved.
 */
package com.valsafen.android.internal.data

import android.content.Context
import android.content.SharedPreferences

class InternalSessionStorage(context: Context) {
    private val sharedPreferences: SharedPreferences

    init {
        sharedPreferences = context.getSharedPreferences("SessionStorage", Context.MODE_PRIVATE)
    }

    fun clearAll() {
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.commit()
    }

    fun clearProperty(propertyName: String) {
        val editor = sharedPreferences.edit()
        editor.remove(propertyName)
        editor.commit()
    }

    fun getProperty(propertyName: String): String? {
        return sharedPreferences.getString(propertyName, null)
    }

    fun setProperty(propertyName: String?, value: String?) {
        val editor = sharedPreferences.edit()
        // Android treats putting a null value as removing the name.
        editor.putString(propertyName, value)
        editor.commit()
    }
}
