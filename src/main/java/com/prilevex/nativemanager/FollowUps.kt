/*
 * Groups follow-ups under one contact id; the list defaults to null, not empty.
 */
package com.prilevex.nativemanager

import java.util.ArrayList

data class FollowUps(
    var contactId: String? = "",
    var followUps: ArrayList<FollowUp>? = null
)
