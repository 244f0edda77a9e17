/*
 * Reads the device's contacts through the Android contacts provider and builds Contact objects
 * keyed by raw contact id. getDeviceContacts pages through structured-name rows changed since a
 * timestamp. It then runs one query each for phones, emails, IM addresses, notes and companies,
 * and attaches those rows to the contacts already in the page. Each query's WHERE text comes from
 * getSourcesSelection and its arguments from getSourcesSelectionArgs, which must add clauses and
 * values in the same order so every ? gets its matching value. getDeviceContactsCount applies the
 * same name-row filter so callers can size their pages.
 */
package com.prilevex.nativemanager

import android.content.Context
import android.database.Cursor
import android.os.Build
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Data
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import java.util.Date
import java.util.UUID

/**
 * Holds only the Context, whose contentResolver runs every query and whose resources localise the
 * phone, email and IM labels.
 */
class ContactsHelper(private val ctx: Context) {

    /**
     * Counts structured-name data rows, not distinct contacts, so a page from getDeviceContacts
     * can hold fewer entries than this count suggests once duplicate contact ids are dropped.
     */
    fun getDeviceContactsCount(updateFrom: Long): Int {
        val uri = ContactsContract.Data.CONTENT_URI
        val selection =
            getSourcesSelection(addMimeType = true, useLastUpdated = true)
        // The arguments come out as [updateFrom, StructuredName mime type], in the same order as
        // the timestamp and mime clauses built just above.
        val args = getSourcesSelectionArgs(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, null, updateFrom)
        val cursor = ctx.contentResolver.query(uri, null, selection, args, null)
        // A null cursor counts as zero rows.
        val result = cursor?.count ?: 0
        cursor?.close()
        return result
    }

    /**
     * The result is keyed by raw contact id, while duplicates are detected by aggregate contact
     * id, so only the first raw contact seen for each aggregate contact in the page is kept.
     */
    fun getDeviceContacts(updateFrom: Long, offset: Int, limit: Int): SparseArray<Contact> {
        val contactList = SparseArray<Contact>()
        // Tracks the contact ids already added within this page only, so the same contact can
        // still appear again on a later page.
        val contactsAddedIds = HashSet<String>()
        Log.d(ContactManager.TAG, "Building and running query")
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = getContactProjection()
        val selection = getSourcesSelection(addMimeType = true, useLastUpdated = true)
        val selectionArgs = getSourcesSelectionArgs(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, lastUpdated = updateFrom)
        val cursor = ctx.contentResolver.query(uri, projection, selection, selectionArgs, null)

        if (cursor != null) {
            // Moving to the first row and then moving by offset lands the cursor on position
            // offset. The loop below keeps reading while the position is below offset + limit. For
            // example, offset 10 and limit 5 read positions 10 through 14. If move(offset) fails
            // because the cursor holds too few rows, nothing is read.
            if (cursor.moveToFirst() && (offset == 0 || cursor.move(offset))) {
                do {
                    // The Contact is built before the duplicate check and is thrown away when its
                    // contact id was already seen.
                    val contact = Contact()
                    val contactId = cursor.getIntValue(ContactsContract.Data.CONTACT_ID)
                    val rawContactId = cursor.getIntValue(ContactsContract.Data.RAW_CONTACT_ID)
                    contact.nativeId = contactId.toString()
                    if (!contactsAddedIds.contains(contactId.toString())) {
                        contactsAddedIds.add(contactId.toString())
                        contact.givenName = cursor.getStringValue(CommonDataKinds.StructuredName.GIVEN_NAME) ?: ""
                        contact.middleName = cursor.getStringValue(CommonDataKinds.StructuredName.MIDDLE_NAME) ?: ""
                        contact.familyName = cursor.getStringValue(CommonDataKinds.StructuredName.FAMILY_NAME) ?: ""
                        // A blank display name falls back to the three name parts joined by
                        // spaces, so given "Ann", empty middle and family "Lee" give "Ann  Lee"
                        // with two spaces; a null display name gives "".
                        contact.fullName = cursor.getStringValue(CommonDataKinds.StructuredName.DISPLAY_NAME)?.let {
                            if (it.isBlank()) "${contact.givenName} ${contact.middleName} ${contact.familyName}" else it
                        } ?: ""
                        // Because a null thumbnail becomes "", the let below always runs, and
                        // hasThumbnail is true only for a non-blank URI.
                        contact.thumbnailPath = cursor.getStringValue(Data.PHOTO_THUMBNAIL_URI) ?: ""
                        contact.thumbnailPath?.let {
                            contact.hasThumbnail = it.isNotBlank()
                        }
                        // The created time is the moment of this read, not a value stored by the
                        // provider.
                        contact.createdTimestamp = Date().toEpochSeconds()
                        contact.phones = arrayListOf()
                        contact.emails = arrayListOf()
                        // The phone and email lists start empty here so the attach loops below can
                        // add to them.
                        contactList.put(rawContactId, contact)
                    }
                } while (cursor.moveToNext() && cursor.position < offset + limit)
            }
            cursor.close()
        }

        // make sure we have phone numbers, emails addresses, etc...
        Log.d(ContactManager.TAG, "Retrieving phone numbers")
        // With a null id, this fetches every phone changed since updateFrom across the whole
        // device, not just the rows on this page.
        val numbers = getPhoneNumbers(null, updateFrom)
        for (i in 0 until numbers.size()) {
            val rawId = numbers.keyAt(i)
            for (phone in numbers.valueAt(i)) {
                // Phones whose raw contact id is not in this page fall through the null-safe call
                // and are dropped.
                contactList[rawId]?.phones?.add(phone)
            }
        }

        Log.d(ContactManager.TAG, "Retrieving email addresses")
        val emails = getEmails(null, updateFrom)
        for (i in 0 until emails.size()) {
            val rawId = emails.keyAt(i)
            for (email in emails.valueAt(i)) {
                contactList[rawId]?.emails?.add(email)
            }
        }

        Log.d(ContactManager.TAG, "Retrieving IM addresses")
        // IM rows are attached only where the contact's instantMessageAddresses list is non-null,
        // because the add is a null-safe call.
        val ims = getIMAddresses(null, updateFrom)
        for (i in 0 until ims.size()) {
            val rawId = ims.keyAt(i)
            for (im in ims.valueAt(i)) {
                contactList[rawId]?.instantMessageAddresses?.add(im)
            }
        }

        Log.d(ContactManager.TAG, "Retrieving notes")
        val notes = getNotes(null, updateFrom)
        for (i in 0 until notes.size()) {
            // Each raw contact holds at most one note, so assigning it replaces any previous
            // value.
            contactList[notes.keyAt(i)]?.note = notes.valueAt(i)
        }

        Log.d(ContactManager.TAG, "Retrieving companies")
        val orgs = getOrganizations(null, updateFrom)
        for (i in 0 until orgs.size()) {
            // Like notes, only one company is kept per raw contact.
            contactList[orgs.keyAt(i)]?.company = orgs.valueAt(i)
        }

        return contactList
    }

    /**
     * Groups phone rows by raw contact id. With a null id, it filters only by last-updated time;
     * because the Phone content URI already limits the rows to phones, no mime type clause is
     * needed.
     */
    private fun getPhoneNumbers(id: String?, updatedFrom: Long): SparseArray<ArrayList<Phone>> {
        val numbers = SparseArray<ArrayList<Phone>>()
        val uri = CommonDataKinds.Phone.CONTENT_URI
        val projection = arrayOf(ContactsContract.Data.RAW_CONTACT_ID, CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.LABEL, CommonDataKinds.Phone.TYPE)
        val selection = if (id == null) getSourcesSelection(useLastUpdated = true) else ContactsContract.Data.RAW_CONTACT_ID + " = ?"
        val selectionArgs = if (id == null) getSourcesSelectionArgs(lastUpdated = updatedFrom) else arrayOf(id)
        val cursor = ctx.contentResolver.query(uri, projection, selection, selectionArgs, null)

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val rawId = cursor.getIntValue(ContactsContract.Data.RAW_CONTACT_ID)
                    val phone = cursor.getStringValue(CommonDataKinds.Phone.NUMBER)
                    if (phone != null) {
                        val rawLabel = cursor.getIntValue(CommonDataKinds.Phone.TYPE)
                        val rawCustomLabel = cursor.getStringValue(CommonDataKinds.Phone.LABEL)
                        // getTypeLabel returns the localised name for a standard type, or the
                        // custom LABEL text when the type is custom.
                        val phoneLabel = CommonDataKinds.Phone.getTypeLabel(ctx.resources, rawLabel, rawCustomLabel).toString()
                        Log.d("PHONE LABEL", "Phone Number: $phone Selected Phone Label: $phoneLabel")
                        // Each raw id gets its list lazily on its first phone, so raw ids without
                        // a number never appear in the result.
                        if (numbers[rawId] == null) {
                            numbers.put(rawId, arrayListOf())
                        }
                        val phoneEntity = Phone().apply {
                            // Every Phone gets a fresh random UUID on each read, so ids are not
                            // stable across calls.
                            this.id = UUID.randomUUID().toString()
                            this.number = phone
                            this.label = phoneLabel
                            // In the bulk path the id is null, so contactId stays empty; the
                            // owning contact is known only from the SparseArray key.
                            this.contactId = id ?: ""
                        }
                        numbers[rawId]?.add(phoneEntity)
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        return numbers
    }

    /**
     * Mirrors getPhoneNumbers for the Email content URI. It skips rows with a null address and
     * resolves the label the same way.
     */
    private fun getEmails(id: String?, updatedFrom: Long): SparseArray<ArrayList<Email>> {
        val emails = SparseArray<ArrayList<Email>>()
        val uri = CommonDataKinds.Email.CONTENT_URI
        val projection = arrayOf(ContactsContract.Data.RAW_CONTACT_ID, CommonDataKinds.Email.DATA, CommonDataKinds.Email.LABEL, CommonDataKinds.Email.TYPE)
        val selection = if (id == null) getSourcesSelection(addMimeType = false, addContactId = false, useLastUpdated = true) else ContactsContract.Data.RAW_CONTACT_ID + " = ?"
        val selectionArgs = if (id == null) getSourcesSelectionArgs(lastUpdated = updatedFrom) else arrayOf(id)
        val cursor = ctx.contentResolver.query(uri, projection, selection, selectionArgs, null)

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val rawId = cursor.getIntValue(ContactsContract.Data.RAW_CONTACT_ID)
                    val data = cursor.getStringValue(CommonDataKinds.Email.DATA)
                    if (data != null) {
                        val rawLabel = cursor.getIntValue(CommonDataKinds.Email.TYPE)
                        val rawCustomLabel = cursor.getStringValue(CommonDataKinds.Email.LABEL)
                        // Standard email types become their localised names, and the custom type
                        // uses the stored LABEL text.
                        val emailLabel = CommonDataKinds.Email.getTypeLabel(ctx.resources, rawLabel, rawCustomLabel).toString()
                        Log.d("EMAIL LABEL", "Email: $data Selected Email Label: $emailLabel")
                        if (emails[rawId] == null) {
                            emails.put(rawId, arrayListOf())
                        }
                        val email = Email().apply {
                            this.id = UUID.randomUUID().toString()
                            this.email = data
                            this.label = emailLabel
                            this.contactId = id ?: ""
                        }
                        emails[rawId]?.add(email)
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        return emails
    }

    /**
     * Reads IM rows from the generic Data URI. In the bulk path, the IM mime type argument
     * restricts the rows to instant-messaging entries.
     */
    private fun getIMAddresses(id: String?, updatedFrom: Long): SparseArray<ArrayList<IMAddress>> {
        val ims = SparseArray<ArrayList<IMAddress>>()
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(ContactsContract.Data.RAW_CONTACT_ID, CommonDataKinds.Im.LABEL, CommonDataKinds.Im.DATA, CommonDataKinds.Im.PROTOCOL, CommonDataKinds.Im.CUSTOM_PROTOCOL)
        val selection = if (id == null) getSourcesSelection(true, false, useLastUpdated = true) else ContactsContract.Data.RAW_CONTACT_ID + " = ? AN"
        val selectionArgs = if (id == null) getSourcesSelectionArgs(CommonDataKinds.Im.CONTENT_ITEM_TYPE, lastUpdated = updatedFrom) else arrayOf(id)
        val cursor = ctx.contentResolver.query(uri, projection, selection, selectionArgs, null)

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val rawId = cursor.getIntValue(ContactsContract.Data.RAW_CONTACT_ID)
                    val data = cursor.getStringValue(CommonDataKinds.Im.DATA)
                    if (data != null) {
                        val protocolRaw = cursor.getStringValue(CommonDataKinds.Im.CUSTOM_PROTOCOL)
                        val rawLabel = cursor.getIntValue(CommonDataKinds.Im.PROTOCOL)
                        // The label comes from the protocol rather than the type. getProtocolLabel
                        // uses CUSTOM_PROTOCOL text for a custom protocol and otherwise gives the
                        // localised protocol name.
                        val imAddressLabel = CommonDataKinds.Im.getProtocolLabel(ctx.resources, rawLabel, protocolRaw).toString()
                        Log.d("ADDRESS LABEL", "In: $data Selected Im Label: $imAddressLabel")
                        if (ims[rawId] == null) {
                            ims.put(rawId, arrayListOf())
                        }
                        val imAddress = IMAddress().apply {
                            service = imAddressLabel
                            username = data
                        }
                        ims[rawId]?.add(imAddress)
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        return ims
    }

    /**
     * Returns one note per raw contact. A contact-id clause is added only when an id is given, and
     * its value goes last among the arguments, after the timestamp and the mime type.
     */
    private fun getNotes(id: String?, updatedFrom: Long): SparseArray<String> {
        val notes = SparseArray<String>()
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(ContactsContract.Data.RAW_CONTACT_ID, CommonDataKinds.Note.NOTE)
        val selection = getSourcesSelection(true, id != null, useLastUpdated = true)
        val selectionArgs = getSourcesSelectionArgs(CommonDataKinds.Note.CONTENT_ITEM_TYPE, id, updatedFrom)
        val cursor = ctx.contentResolver.query(uri, projection, selection, selectionArgs, null)

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val rawId = cursor.getIntValue(ContactsContract.Data.RAW_CONTACT_ID)
                    val note = cursor.getStringValue(CommonDataKinds.Note.NOTE)
                    if (note != null) {
                        Log.d("NOTE", "Contact NativeID: $rawId Note: $note")
                        // If one raw contact has several note rows, put overwrites them, so the
                        // last row read wins.
                        notes.put(rawId, note)
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        return notes
    }

    /**
     * Collects one company name per raw contact from Organization rows; null and empty names are
     * skipped.
     */
    private fun getOrganizations(id: String?, updatedFrom: Long): SparseArray<String> {
        val orgs = SparseArray<String>()
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(ContactsContract.Data.RAW_CONTACT_ID, CommonDataKinds.Organization.COMPANY)
        val selection = getSourcesSelection(true, id != null, useLastUpdated = true)
        val selectionArgs = getSourcesSelectionArgs(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, id, updatedFrom)
        val cursor = ctx.contentResolver.query(uri, projection, selection, selectionArgs, null)

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val rawId = cursor.getIntValue(ContactsContract.Data.RAW_CONTACT_ID)
                    val company = cursor.getStringValue(CommonDataKinds.Organization.COMPANY) ?: ""
                    if (company.isNotEmpty()) {
                        orgs.put(rawId, company)
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        return orgs
    }

    /**
     * The columns of Data rows joined with their contact, read by getDeviceContacts.
     */
    private fun getContactProjection(): Array<String> {
        return arrayOf(
            Data.CONTACT_ID,
            Data.RAW_CONTACT_ID,
            CommonDataKinds.StructuredName.PREFIX,
            CommonDataKinds.StructuredName.GIVEN_NAME,
            CommonDataKinds.StructuredName.MIDDLE_NAME,
            CommonDataKinds.StructuredName.FAMILY_NAME,
            CommonDataKinds.StructuredName.SUFFIX,
            CommonDataKinds.Photo.PHOTO_URI,
            Data.PHOTO_THUMBNAIL_URI,
            CommonDataKinds.StructuredName.STARRED,
            ContactsContract.RawContacts.ACCOUNT_NAME,
            CommonDataKinds.StructuredName.DISPLAY_NAME
        )
    }

    /**
     * Builds an AND-joined WHERE string whose clause order is timestamp, mime type, then contact
     * id. For example, addMimeType and useLastUpdated give "CONTACT_LAST_UPDATED_TIMESTAMP >= ?
     * AND MIMETYPE = ?". With no flags set, the list is empty and the result is "".
     */
    private fun getSourcesSelection(
        addMimeType: Boolean = false,
        addContactId: Boolean = false,
        useRawContactId: Boolean = true,
        useLastUpdated: Boolean = false
    ): String {
        val wheres = ArrayList<String>()
        // The timestamp column is used only on JELLY_BEAN_MR2 or later; getSourcesSelectionArgs
        // applies the same version test so the count of ? and arguments stays equal.
        if (useLastUpdated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            wheres.add(Data.CONTACT_LAST_UPDATED_TIMESTAMP + " >= ?")
        }
        if (addMimeType) {
            wheres.add(Data.MIMETYPE + " = ?")
        }

        if (addContactId) {
            wheres.add("${if (useRawContactId) Data.RAW_CONTACT_ID else Data.CONTACT_ID} = ?")
        }

        return TextUtils.join(" AND ", wheres)
    }

    /**
     * Produces arguments in the same order getSourcesSelection emits clauses. A caller must pass
     * exactly the values whose clauses it switched on, or the ? placeholders will bind the wrong
     * values.
     */
    private fun getSourcesSelectionArgs(
        mimetype: String? = null,
        contactId: String? = null,
        lastUpdated: Long? = null
    ): Array<String> {
        val args = ArrayList<String>()
        // The Long is sent as its decimal string, which the provider compares with the stored
        // timestamp.
        if (lastUpdated != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            args.add(lastUpdated.toString())
        }

        if (mimetype != null) {
            args.add(mimetype)
        }

        if (contactId != null) {
            args.add(contactId)
        }

        return args.toTypedArray()
    }
}

/**
 * Looks up the column index by name on each call before reading the value as a string.
 */
fun Cursor.getStringValue(column: String): String? {
    val index = getColumnIndex(column)
    return this.getString(index)
}

/**
 * Looks up the column index by name on each call and reads the value with Cursor.getInt.
 */
fun Cursor.getIntValue(column: String): Int {
    val index = getColumnIndex(column)
    return this.getInt(index)
}
