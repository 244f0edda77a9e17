/*
 * Runs the real import through WorkManager against the in-memory contacts provider, Firestore
 * store and cloud function. It then checks what was stored, the status answers, the ids handed to
 * JavaScript, the events sent and the requests the cloud function accepted.
 */
package com.prilevex

import android.provider.ContactsContract.Data
import androidx.work.WorkManager
import com.prilevex.nativemanager.Config
import com.prilevex.nativemanager.Contact
import com.prilevex.nativemanager.userContacts
import com.prilevex.stubs.ContactsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    /**
     * A random user for each test, so documents that other tests left in the process-wide store
     * stay in other collections.
     */
    private val user = UUID.randomUUID().toString()
    private val contacts = userContacts(user)

    /**
     * The store answers at once, so result is ready without awaiting.
     */
    private fun stored() = contacts.get().result.documents.associate { it.id to it.toObject(Contact::class.java)!! }

    private fun AppHost.import(time: Double, alreadyImported: Boolean, token: String = "token") =
        js { importContacts(time, alreadyImported, token, user, cloudFunction.url) }

    private fun AppHost.status() = listOf(answer { getCurrentState(it) }, answer { getLastResult(it) })

    @Test
    fun importsContactsThenUpdatesTheChangedOne() = AppHost(
        listOf("1|Ann|Lee|555-0101|ann@example.com|ann.im|Met at work|Acme", "2|Bob|Ray|555-0202"), user
    ).use { host ->
        host.import(0.0, false)
        host.awaitImport()
        assertEquals(listOf("IDLE", "SUCCESS"), host.status())
        val first = stored()
        val ann = first.values.single { it.nativeId == "1" }
        assertEquals(listOf("Ann Lee", "555-0101", "ann@example.com", "ann.im", "Met at work", "Acme"), listOf(
            ann.fullName, ann.phones.single().number, ann.emails.single().email,
            ann.instantMessageAddresses.single().username, ann.note, ann.company
        ))
        assertEquals(first.keys, (host.answer { getNewOrUpdatedContacts(true, it) } as List<*>).toSet())
        // One onContactsUpdated event for the first import, because AppHost clears the shared list
        // when a host starts.
        assertEquals(1, AppHost.events.size)

        // Gives Bob a new phone with a newer stamp. With alreadyImported true, only Bob is read,
        // matched by native id and overwritten.
        host.app.contentResolver.delete(Data.CONTENT_URI, "contact_id = ?", arrayOf("2"))
        ContactsProvider.addContacts(host.app.contentResolver, listOf("2|Bob|Ray|555-0303"), System.currentTimeMillis())
        host.import(0.0, true)
        host.awaitImport()
        val bobId = first.entries.single { it.value.nativeId == "2" }.key
        // The same keys show that the update reused Bob's document instead of adding one.
        assertEquals(first.keys, stored().keys)
        assertEquals("555-0303", stored().getValue(bobId).phones.single().number)
        // Only the matched contact reaches the cloud function; Ann was not touched.
        assertEquals(listOf(bobId), host.cloudFunction.accepted.map { it.getString("contactId") })
        // Ann and Bob were cleared by the earlier call with true, so only Bob's second write is
        // pending.
        assertEquals(listOf(bobId), host.answer { getNewOrUpdatedContacts(false, it) })
    }

    @Test
    fun signedOutUserFailsAndNothingIsStored() = AppHost(listOf("1|Ann"), null).use { host ->
        host.import(0.0, false)
        // Asserted right after the call, with no awaitImport, so the failure is already recorded
        // when importContacts returns.
        assertEquals(listOf("IDLE", "FAILED"), host.status())
        assertTrue(stored().isEmpty())
    }

    @Test
    fun importSoonerThanTheWaitTimeEnqueuesNothing() = AppHost(listOf("1|Ann"), user).use { host ->
        Config(host.app).lastExecutionTime = System.currentTimeMillis()
        // The last run has just happened and the wait is 60000 ms, so no unique work is enqueued
        // and the state stays IDLE.
        host.import(60_000.0, false)
        assertTrue(WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("contactsImporter").get().isEmpty())
        assertEquals("IDLE", host.answer { getCurrentState(it) })
    }

    @Test
    fun refusedCloudFunctionFailsTheImport() = AppHost(listOf("1|Ann"), user).use { host ->
        contacts.document().set(mapOf("nativeId" to "1"))
        host.import(0.0, false, token = "expired")
        host.awaitImport()
        assertEquals(listOf("IDLE", "FAILED"), host.status())
        // The failed run leaves the time at -1, its value before any successful run.
        assertEquals(-1L, Config(host.app).lastExecutionTime)
    }

    @Test
    fun sendsStoredContactIdsByFirstLetter() = AppHost(emptyList(), user).use { host ->
        host.js { updateContactsJS(user) }
        // With no stored contacts, the event holds an empty map and an empty letter list.
        assertEquals(listOf(emptyMap<String, Any>(), emptyList<String>()), AppHost.events.single())

        val ids = listOf("Ann Lee", "Bob Ray", "anna Sky").map { name ->
            contacts.document().also { it.set(mapOf("fullName" to name)) }.id
        }
        AppHost.events.clear()
        host.js { updateContactsJS(user) }
        // 'anna Sky' joins bucket A after 'Ann Lee', in store order.
        val expected = mapOf("A" to listOf(ids[0], ids[2]), "B" to listOf(ids[1]))
        assertEquals(listOf(expected, listOf("A", "B")), AppHost.events.single())
    }
}
