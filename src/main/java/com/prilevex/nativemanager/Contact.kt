/*
 * Data model for one address-book contact stored in Firestore. Every constructor parameter has a
 * default, so the class gets a no-argument constructor that Firestore can use when it builds
 * instances. The reference and isUpdate fields hold local bookkeeping, and @get:Exclude keeps them
 * out of Firestore serialization. toFireBaseMap builds a plain key-to-value map of the stored
 * fields.
 */
package com.prilevex.nativemanager

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Exclude
import java.util.Date

data class Contact(
    var nativeId : String? = "",
    var company : String? = "",
    var givenName : String? = "",
    var middleName : String? = "",
    var familyName : String? = "",
    var fullName : String? = "",
    var hasThumbnail : Boolean? = false,
    var thumbnailPath : String? = "",
    var unloggedTimestamp : Long? = 0,
    var createdTimestamp : Long? = Date().toEpochSeconds(),
    var phones : ArrayList<Phone> = ArrayList(),
    var emails : ArrayList<Email> = ArrayList(),
    var instantMessageAddresses : ArrayList<IMAddress> = ArrayList(),
    var note : String? = "",
    var unloggedInteractionReason : String? = "") {

    @get:Exclude var reference : DocumentReference? = null
    @get:Exclude var isUpdate : Boolean = false

    /**
     * The keys match the property names. The phone, email and instant-message lists go into the
     * map as the same list objects, so later changes to them also show up in the returned map.
     */
    fun toFireBaseMap() : Map<String, Any?> {
        val result : HashMap<String, Any?> = HashMap()

        result["familyName"] = familyName
        result["fullName"] = fullName
        result["givenName"] = givenName
        result["hasThumbnail"] = hasThumbnail
        result["middleName"] = middleName
        result["company"] = company
        result["emails"] = emails
        result["thumbnailPath"] = thumbnailPath
        result["createdTimestamp"] = createdTimestamp
        result["nativeId"] = nativeId
        result["phones"] = phones
        result["unloggedInteractionReason"] = unloggedInteractionReason
        result["note"] = note
        result["instantMessageAddresses"] = instantMessageAddresses

        return result
    }
}
