// Stand-in for the phone's contacts (a device): a ContentProvider for authority com.android.contacts
// over an in-memory SQLite table of data rows, which really applies the projection, selection and
// arguments that it is given.
package com.prilevex.stubs

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data

class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE data (contact_id INTEGER, raw_contact_id INTEGER, mimetype TEXT, data1, data2, data3, " +
                "data4, data5, data6, photo_uri TEXT, photo_thumb_uri TEXT, starred INTEGER, account_name TEXT, " +
                "contact_last_updated_timestamp INTEGER)"
        )
        return true
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor {
        // The phone and email URIs give only the rows of their kind.
        val mimeType = when (uri) {
            Phone.CONTENT_URI -> Phone.CONTENT_ITEM_TYPE
            Email.CONTENT_URI -> Email.CONTENT_ITEM_TYPE
            else -> null
        }
        val wheres = listOfNotNull(selection?.takeIf { it.isNotBlank() }?.let { "($it)" }, mimeType?.let { "mimetype = ?" })
        val args = (selectionArgs ?: emptyArray()) + listOfNotNull(mimeType)
        return db.query("data", projection, wheres.joinToString(" AND ").ifEmpty { null }, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert("data", null, values))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        db.delete("data", selection, selectionArgs)

    /**
     * Changes no row and returns 0 in this stub, while Android's contacts provider updates the
     * data rows that match.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    /**
     * Gives null for every URI in this stub, while Android's contacts provider returns the MIME
     * type of the URIs it serves.
     */
    override fun getType(uri: Uri): String? = null

    companion object {
        /**
         * Inserts one contact a line, `id|given name|family name|phone|email|IM address|note|company`
         * (empty fields left out), its rows stamped as last updated at [updated].
         */
        fun addContacts(resolver: ContentResolver, lines: List<String>, updated: Long) {
            for (line in lines.filter { it.isNotBlank() }) {
                val fields = line.split("|")
                val field = { i: Int -> fields.getOrNull(i)?.takeIf { it.isNotEmpty() } }
                fun add(mimeType: String, vararg columns: Pair<String, String?>) {
                    val values = ContentValues()
                    values.put(Data.CONTACT_ID, fields[0])
                    values.put(Data.RAW_CONTACT_ID, fields[0])
                    values.put(Data.MIMETYPE, mimeType)
                    values.put(Data.CONTACT_LAST_UPDATED_TIMESTAMP, updated)
                    for ((column, value) in columns) values.put(column, value)
                    resolver.insert(Data.CONTENT_URI, values)
                }
                add(
                    StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME to field(1),
                    StructuredName.FAMILY_NAME to field(2),
                    StructuredName.DISPLAY_NAME to listOfNotNull(field(1), field(2)).joinToString(" ")
                )
                field(3)?.let { add(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to it, Phone.TYPE to "${Phone.TYPE_MOBILE}") }
                field(4)?.let { add(Email.CONTENT_ITEM_TYPE, Email.ADDRESS to it, Email.TYPE to "${Email.TYPE_HOME}") }
                field(5)?.let { add(Im.CONTENT_ITEM_TYPE, Im.DATA to it, Im.PROTOCOL to "${Im.PROTOCOL_JABBER}") }
                field(6)?.let { add(Note.CONTENT_ITEM_TYPE, Note.NOTE to it) }
                field(7)?.let { add(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY to it) }
            }
        }
    }
}
