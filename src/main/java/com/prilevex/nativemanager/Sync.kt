/*
 * Sync state record; a new one defaults to synced, operation "create", not deleted.
 */
package com.prilevex.nativemanager

data class Sync(
    var isSync: Boolean? = true,
    var operation: String? = "create",
    var deleted: Boolean? = false
)
