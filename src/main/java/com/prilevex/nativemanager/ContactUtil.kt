package com.prilevex.nativemanager

/**
 * True when any number appears in both lists. A null or empty list on either side gives false, and
 * numbers must be exactly equal.
 */
fun compareContactsByPhoneNumber(contact1: Contact, contact2: Contact): Boolean {
    val phones1 = contact1.phones
    if(phones1.isNullOrEmpty()) return false

    val phones2 = contact2.phones
    if(phones2.isNullOrEmpty()) return false

    for(phone1 in phones1) {
        // Only the first matching entry counts; a null entry as first match ends the search for this phone.
        for (phone2 in phones2) {
            if(phone1?.number == phone2?.number) {
                if(phone2 != null) return true
                break
            }
        }
    }
    return false
}

/**
 * Same rule as the phone comparison, applied to email values.
 */
fun compareContactsByEmail(contact1: Contact, contact2: Contact): Boolean {
    val emails1 = contact1.emails
    if(emails1.isNullOrEmpty()) return false

    val emails2 = contact2.emails
    if(emails2.isNullOrEmpty()) return false

    for (email1 in emails1) {
        // Only the first matching entry counts; a null entry as first match ends the search for this email.
        for (email2 in emails2) {
            if(email1?.email == email2?.email) {
                if(email2 != null) return true
                break
            }
        }
    }
    return false
}
