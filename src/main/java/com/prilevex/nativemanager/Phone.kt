/*
 * Holds one phone number with its label and owning contact id, all nullable.
 */
package com.prilevex.nativemanager

data class Phone(
    var id: String? = "",
    var label: String? = "",
    var contactId: String? = "",
    var number: String? = ""
)
