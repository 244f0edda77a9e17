/*
 * Keeps the contact-import bookkeeping in a private SharedPreferences file named by
 * ContactManager.SP_NAME and exposes each key as a property. Every read goes straight to the
 * preferences, and every write goes through apply(), which updates memory at once and writes to
 * disk in the background. Instances therefore cache nothing of their own. Keys that are missing
 * read back as defaults: an empty user ID, a time of -1, the idle state, the success result and an
 * empty list.
 */
package com.prilevex.nativemanager

import android.content.Context
import android.content.SharedPreferences

class Config(ctx: Context) {
    private val spHandler : SharedPreferences

    init {
        spHandler = ctx.getSharedPreferences(ContactManager.SP_NAME,
            Context.MODE_PRIVATE)
    }

    var userId : String
        get() = spHandler.getString(ContactManager.USER_ID, null) ?: ""
        set(t) {
            spHandler.edit().putString(ContactManager.USER_ID, t).apply()
        }

    /**
     * A result of -1 means no execution time has ever been stored.
     */
    var lastExecutionTime : Long
        get() = spHandler.getLong(ContactManager.KEY_LAST_EXECUTION_TIME, -1)
        set(t) {
            spHandler.edit().putLong(ContactManager.KEY_LAST_EXECUTION_TIME, t).apply()
        }

    var currentState : String
        get() = spHandler.getString(ContactManager.KEY_CURRENT_STATE, ContactManager.STATE_IDLE) ?: ContactManager.STATE_IDLE
        set(s) {
            spHandler.edit().putString(ContactManager.KEY_CURRENT_STATE, s).apply()
        }

    var currentResult : String
        get() = spHandler.getString(ContactManager.KEY_CURRENT_RESULT, ContactManager.RESULT_SUCCESS) ?: ContactManager.RESULT_SUCCESS
        set(s) {
            spHandler.edit().putString(ContactManager.KEY_CURRENT_RESULT, s).apply()
        }

    var newOrUpdatedContacts: Array<String>
        get() {
            val pref = spHandler.getString(ContactManager.KEY_NEW_OR_UPDATED_CONTACTS, "")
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
            // Entries are joined with commas, so ["a","b"] is stored as "a,b". An entry that
            // itself contains a comma would come back as two entries when read.
            val strValues = StringBuffer()
            var separator = ""
            for (i in contacts) {
                strValues.append(separator)
                strValues.append(i)
                separator = ","
            }

            spHandler.edit().putString(ContactManager.KEY_NEW_OR_UPDATED_CONTACTS, strValues.toString()).apply()
        }
}
