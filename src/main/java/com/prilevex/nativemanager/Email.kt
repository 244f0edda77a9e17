/*
 * Holds one email address with its label and owning contact id.
 */
package com.prilevex.nativemanager

data class Email(
    var id: String? = "",
    var label: String? = "",
    var contactId: String? = "",
    var email: String? = ""
)
