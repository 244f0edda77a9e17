/*
 * Tests the parts the import builds on. These are the phone and email match rules, and
 * ContactsHelper reading the stub provider: counting by update time, paging, and merging each
 * contact's data rows into one Contact.
 */
package com.prilevex

import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import com.prilevex.nativemanager.Contact
import com.prilevex.nativemanager.ContactsHelper
import com.prilevex.nativemanager.Email
import com.prilevex.nativemanager.Phone
import com.prilevex.nativemanager.compareContactsByEmail
import com.prilevex.nativemanager.compareContactsByPhoneNumber
import com.prilevex.stubs.ContactsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun contactsMatchByASharedNumberOrEmail() {
        val ann = Contact(phones = arrayListOf(Phone(number = "1"), Phone(number = "2")), emails = arrayListOf(Email(email = "a@x")))
        assertTrue(compareContactsByPhoneNumber(ann, Contact(phones = arrayListOf(Phone(number = "2")))))
        assertFalse(compareContactsByPhoneNumber(ann, Contact(phones = arrayListOf(Phone(number = "3")))))
        // A contact with no phones matches nobody by number.
        assertFalse(compareContactsByPhoneNumber(ann, Contact()))
        assertTrue(compareContactsByEmail(ann, Contact(emails = arrayListOf(Email(email = "a@x")))))
        assertFalse(compareContactsByEmail(ann, Contact(emails = arrayListOf(Email(email = "b@x")))))
        // A contact with no emails matches nobody by email, whichever side it is on.
        assertFalse(compareContactsByEmail(Contact(), ann))
    }

    @Test
    fun helperPagesMergesDetailsAndHonoursUpdateFrom() {
        val app = RuntimeEnvironment.getApplication()
        // Registers the stub under com.android.contacts, the authority that ContactsContract uses.
        Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts")
        ContactsProvider.addContacts(app.contentResolver, listOf("1|Ann|Lee|555-1"), 100)
        ContactsProvider.addContacts(app.contentResolver, listOf("2|Bob|Ray||bob@example.com||Note|Acme"), 200)
        app.contentResolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.CONTACT_ID, 3)
            put(Data.RAW_CONTACT_ID, 3)
            put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
            // A blank display name, so the full name comes from the given and family names.
            put(StructuredName.DISPLAY_NAME, " ")
            put(StructuredName.GIVEN_NAME, "Cy")
            put(StructuredName.FAMILY_NAME, "Day")
            put(Data.CONTACT_LAST_UPDATED_TIMESTAMP, 300)
        })
        val helper = ContactsHelper(app)
        // The stamps are 100, 200 and 300: updateFrom 0 counts all three, and 150 counts the two
        // later ones.
        assertEquals(3, helper.getDeviceContactsCount(0))
        assertEquals(2, helper.getDeviceContactsCount(150))

        // Offset 1 and limit 1 skip Ann and give only Bob, keyed by his contact id 2.
        val page = helper.getDeviceContacts(0, 1, 1)
        assertEquals(1, page.size())
        val bob = page[2]
        assertEquals(listOf("Bob Ray", "bob@example.com", "Note", "Acme"), listOf(bob.fullName, bob.emails.single().email, bob.note, bob.company))
        // Bob's phone field is empty, so no phone row was inserted.
        assertTrue(bob.phones.isEmpty())

        val recent = helper.getDeviceContacts(250, 0, 10)
        assertEquals("Cy  Day", recent[3].fullName)
        // Only Cy's stamp of 300 is after 250.
        assertEquals(1, recent.size())
    }
}
