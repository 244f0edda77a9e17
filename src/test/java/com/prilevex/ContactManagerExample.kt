package com.prilevex

import android.provider.ContactsContract.Data
import com.prilevex.stubs.ContactsProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start (see README): plays the React Native app that loads the module, and prints each answer
 * and event. Not a test, so asserts nothing; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class ContactManagerExample {
    private val user = "example-user"
    private val token = "example-token"

    @Test
    fun run() {
        val contacts = File(System.getProperty("contacts")).readLines()
        AppHost(contacts, user, token).use { host ->
            println("getCurrentState: " + host.answer { getCurrentState(it) })
            importContacts(host, false)

            val updated = System.getProperty("updated")?.let { File(it).readLines() } ?: return
            // The phone now holds the second file's contacts; only the changed ones are stamped now.
            for (line in contacts - updated.toSet()) {
                host.app.contentResolver.delete(Data.CONTENT_URI, "contact_id = ?", arrayOf(line.substringBefore("|")))
            }
            ContactsProvider.addContacts(host.app.contentResolver, updated - contacts.toSet(), System.currentTimeMillis())
            importContacts(host, true)
            println("cloud function accepted: " + host.cloudFunction.accepted)
        }
    }

    private fun importContacts(host: AppHost, contactsAlreadyImported: Boolean) {
        host.js { importContacts(0.0, contactsAlreadyImported, token, user, host.cloudFunction.url) }
        host.awaitImport()
        println("getCurrentState: " + host.answer { getCurrentState(it) })
        println("getLastResult: " + host.answer { getLastResult(it) })
        println("getLastError: '" + host.answer { getLastError(it) } + "'")
        println("getNewOrUpdatedContacts(true): " + host.answer { getNewOrUpdatedContacts(true, it) })
        host.js { updateContactsJS(user) }
    }
}
