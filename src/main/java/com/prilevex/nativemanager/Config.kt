package com.prilevex.nativemanager

import android.content.Context
import android.content.SharedPreferences

class Config(ctx: Context) {
    private val spHandler : SharedPreferences

    init {
        spHandler = ctx.getSharedPreferences("nativeContactManagerAndroid",
            Context.MODE_PRIVATE)
    }

    var userId : String
        get() = spHandler.getString("user_id", null) ?: ""
        set(t) {
            // apply() writes to disk in the background; later reads in this process already see
            // the new value.
            spHandler.edit().putString("user_id", t).apply()
        }

    var lastExecutionTime : Long
        get() = spHandler.getLong("last_execution_time", -1)
        set(t) {
            spHandler.edit().putLong("last_execution_time", t).apply()
        }

    var currentState : String
        get() = spHandler.getString("current_state", "IDLE") ?: "IDLE"
        set(s) {
            spHandler.edit().putString("current_state", s).apply()
        }

    var currentResult : String
        get() = spHandler.getString("current_result", "SUCCESS") ?: "SUCCESS"
        set(s) {
            spHandler.edit().putString("current_result", s).apply()
        }

    var newOrUpdatedContacts: Array<String>
        get() {
            val pref = spHandler.getString("new_or_updated_contacts", "")
            // Splitting an empty string yields one empty entry; it is dropped, so an unset or
            // cleared list reads back as an empty array.
            val contacts = pref?.split(",")?.filter { it.isNotEmpty() } ?: listOf()
            val result = ArrayList<String>()

            for (c in contacts) {
                try {
                    result.add(c)
                } catch (e: Exception) {
                    // Ignored
                }
            }

            return result.toTypedArray()
        }
        set(contacts) {
            // Entries are joined with "," without escaping, so an entry containing a comma reads
            // back as two entries.
            val strValues = StringBuffer()
            var separator = ""
            for (i in contacts) {
                strValues.append(separator)
                strValues.append(i)
                separator = ","
            }

            spHandler.edit().putString("new_or_updated_contacts", strValues.toString()).apply()
        }
}
