/*
 * Room type converters that store a call-history status by its enum constant name, a string list
 * as a Gson JSON array and a byte array as Base64 text; for the list and byte-array pairs, null
 * maps to null in both directions.
 */
package org.torravik.data

import android.util.Base64
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.torravik.data.model.CallHistoryStatus

class Converters {
    private val gson = Gson()

    @TypeConverter
    fun fromCallHistoryStatus(value: CallHistoryStatus): String {
        return value.name
    }

    @TypeConverter
    fun toCallHistoryStatus(value: String): CallHistoryStatus {
        // valueOf throws IllegalArgumentException for a stored name matching no constant, so
        // renaming a constant makes existing rows unreadable.
        return CallHistoryStatus.valueOf(value)
    }
    
    @TypeConverter
    fun fromStringList(value: List<String>?): String? {
        return value?.let { gson.toJson(it) }
    }
    
    @TypeConverter
    fun toStringList(value: String?): List<String>? {
        return value?.let {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson(it, type)
        }
    }
    
    @TypeConverter
    fun fromByteArray(value: ByteArray?): String? {
        return value?.let { Base64.encodeToString(it, Base64.DEFAULT) }
    }
    
    @TypeConverter
    fun toByteArray(value: String?): ByteArray? {
        return value?.let { Base64.decode(it, Base64.DEFAULT) }
    }
}
