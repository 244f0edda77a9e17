/*
 * Runs the contacts import as a WorkManager job. doWork marks the shared Config as running and
 * calls importContacts, which reads the device contacts and writes each one into the user's
 * Firestore contacts, matching stored ones by native id, phone or email. On success doWork records
 * the written ids and the start time, then pushes the grouped ids to JavaScript through
 * SendContactsManager. Each matched contact is also POSTed to the update-contact cloud function,
 * and any error fails the whole run. Config keeps the state, result, last time and pending ids
 * between runs.
 */
package com.prilevex.nativemanager

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The user's stored contacts: the import writes them, SendContactsManager reads them. */
fun userContacts(userId: String) = FirebaseFirestore.getInstance().collection("users/$userId/contacts")

/**
 * Enqueued by ContactManager.importContacts: stores the device contacts for the user in Firestore,
 * updating the documents of contacts stored before, and tells JavaScript when it is done.
 */
class ContactsImporterWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    private val userId get() = inputData.getString("userId") ?: ""

    override fun doWork(): Result {
        val config = Config(applicationContext)
        // Taken before the import, so a contact edited during the run is stamped later than the
        // saved time and is read again by the next incremental run.
        val started = System.currentTimeMillis()
        config.currentState = ContactManager.STATE_RUNNING
        val result = try {
            val ids = importContacts(config.lastExecutionTime)
            // Merges with ids that JavaScript has not yet collected, and distinct drops repeats:
            // stored [a, b] plus new [b, c] gives [a, b, c].
            config.newOrUpdatedContacts = (config.newOrUpdatedContacts + ids).distinct().toTypedArray()
            // Written only on success, so after a failed run the next incremental run reads the
            // same range again.
            config.lastExecutionTime = started
            config.currentResult = ContactManager.RESULT_SUCCESS
            // Runs after the Config writes, so if it throws, the catch sets the result to FAILED
            // even though the contacts and the time were already saved.
            SendContactsManager.sendContacts(null, userId)
            Result.success()
        } catch (e: Exception) {
            Log.e(ContactManager.TAG, "Contacts import failed", e)
            config.currentResult = ContactManager.RESULT_FAILED
            Result.failure()
        }
        // Reached on both paths, because the catch takes every Exception.
        config.currentState = ContactManager.STATE_IDLE
        return result
    }

    /** Returns the document ids of the contacts written. */
    private fun importContacts(lastExecutionTime: Long): List<String> {
        val helper = ContactsHelper(applicationContext)
        // A first import (flag false) passes 0, which reads every device contact; otherwise only
        // contacts updated since the last successful run are read.
        val updateFrom = if (inputData.getBoolean("contactsAlreadyImported", false)) lastExecutionTime else 0
        // Offset 0 with the full count as the limit loads every matching contact in one page,
        // keyed by contact id.
        val deviceContacts = helper.getDeviceContacts(updateFrom, 0, helper.getDeviceContactsCount(updateFrom))

        val collection = userContacts(userId)
        // Blocks the worker thread until the stored documents are loaded; each keeps its reference
        // so that a match can be overwritten in place.
        val storedContacts = Tasks.await(collection.get()).documents.mapNotNull { document ->
            document.toObject(Contact::class.java)?.also { it.reference = document.reference }
        }

        val ids = ArrayList<String>()
        for (i in 0 until deviceContacts.size()) {
            val contact = deviceContacts.valueAt(i)
            // The first stored contact that matches wins. When none matches, a new document with a
            // generated id is created.
            val stored = storedContacts.firstOrNull {
                it.nativeId == contact.nativeId ||
                    compareContactsByPhoneNumber(contact, it) ||
                    compareContactsByEmail(contact, it)
            }
            contact.isUpdate = stored != null
            val reference = stored?.reference ?: collection.document()
            // set replaces the whole document with the device data, so fields kept only in
            // Firestore are lost.
            Tasks.await(reference.set(contact.toFireBaseMap()))
            // Only updates call the cloud function. A failure throws out of the loop, so the
            // contacts after this one are not written.
            if (contact.isUpdate) notifyContactUpdated(reference.id)
            ids.add(reference.id)
        }
        return ids
    }

    private fun notifyContactUpdated(contactId: String) {
        val url = URL(inputData.getString("cloudFnUpdateContactURL"))
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer ${inputData.getString("firebaseToken")}")
            val body = JSONObject().put("userId", userId).put("contactId", contactId).toString()
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            // Any status outside 2xx, for example 401 for a refused token, becomes an exception
            // that fails the run.
            if (code !in 200..299) throw IOException("Update contact function answered $code")
        } finally {
            connection.disconnect()
        }
    }
}
