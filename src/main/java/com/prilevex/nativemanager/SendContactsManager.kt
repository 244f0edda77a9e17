/*
 * Loads all of the user's stored contacts and buckets their document ids by the upper-cased first
 * character of fullName. It then hands ContactManager the map of buckets and the list of letters.
 */
package com.prilevex.nativemanager

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

/**
 * Sends JavaScript the user's stored contact ids grouped by the first letter of their full name.
 */
object SendContactsManager {

    fun sendContacts(ctx: ReactApplicationContext?, userId: String) {
        val documents = Tasks.await(userContacts(userId).get()).documents

        // TreeMap keeps the letters sorted, so arrayLetters comes out in key order, with # before
        // A.
        val idsByLetter = TreeMap<String, WritableNativeArray>()
        for (document in documents) {
            val fullName = document.toObject(Contact::class.java)?.fullName ?: ""
            // A contact with no name, or a document that gives no Contact, goes under #. 'anna'
            // and 'Ann' share bucket A.
            val letter = if (fullName.isEmpty()) "#" else fullName.substring(0, 1).uppercase()
            idsByLetter.getOrPut(letter) { WritableNativeArray() }.pushString(document.id)
        }

        val idMap = WritableNativeMap()
        val arrayLetters = WritableNativeArray()
        for ((letter, ids) in idsByLetter) {
            idMap.putArray(letter, ids)
            arrayLetters.pushString(letter)
        }
        ContactManager.sendUpdatedContacts(idMap, arrayLetters, ctx)
    }
}
