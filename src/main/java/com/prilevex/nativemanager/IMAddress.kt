/*
 * Pairs a messaging service name with a username; both default to empty strings.
 */
package com.prilevex.nativemanager

data class IMAddress(
    var service: String? = "",
    var username: String? = ""
)
