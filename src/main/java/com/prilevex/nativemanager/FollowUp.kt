/*
 * Holds one follow-up entry: its text, its follow-up and done dates as Int timestamps with
 * formatted strings, and its sync state; every field is nullable and has a default.
 */
package com.prilevex.nativemanager

data class FollowUp(
    var id: String? = "",
    var followUpDateTimestamp: Int? = -1,
    var followUpDateFormat: String? = "",
    var followUpText: String? = "",
    var markedAsDone: Boolean? = false,
    var markedAsDoneDateTimestamp: Int? = -1,
    var markedAsDoneDateFormat: String? = "",
    var sync: Sync? = Sync(),
    var createdTimestamp: Int? = -1,
    var serverId: Int? = -1,
    var serverVn: Double? = -1.0
)
