/*
 * Starts background contact imports and reports their progress and results to the React Native
 * side. Pending contact IDs, the state and the last result are read from and written to a Config
 * built from whichever context the caller passes. importContacts needs a signed-in Firebase user
 * and more than `time` ms since the last recorded execution; only then does it enqueue a unique
 * ContactsImporterWorker with its inputs. Enqueuing also stores the React context, so
 * sendUpdatedContacts without a context can emit only after importContacts has enqueued work.
 */
package com.prilevex.nativemanager

import android.content.Context
import android.util.Log

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.modules.core.RCTNativeAppEventEmitter
import com.google.firebase.auth.FirebaseAuth

object ContactManager {

    const val TAG = "AndroidContactManager"

    const val SP_NAME = "nativeContactManagerAndroid"

    const val KEY_NEW_OR_UPDATED_CONTACTS = "new_or_updated_contacts"
    const val KEY_CURRENT_STATE = "current_state"
    const val STATE_ENQUEUED = "ENQUEUED"
    const val STATE_IDLE = "IDLE"
    const val STATE_RUNNING = "RUNNING"

    const val USER_ID = "user_id"

    const val KEY_CURRENT_RESULT = "current_result"
    const val KEY_LAST_EXECUTION_TIME = "last_execution_time"

    const val RESULT_SUCCESS = "SUCCESS"
    const val RESULT_FAILED = "FAILED"

    /**
     * Set only after importContacts enqueues work. sendUpdatedContacts uses it when the caller
     * hands no context of its own.
     */
    private var CONTEXT: ReactApplicationContext? = null

    fun getNewOrUpdatedContacts(ctx: Context): Array<String> =
        Config(ctx).newOrUpdatedContacts

    fun clearNewOrUpdatedContacts(ctx: Context) {
        // Clears the list by writing an empty array rather than removing the value, so the stored
        // property keeps its non-null Array<String> type.
        Config(ctx).newOrUpdatedContacts = Array(0) { "" }
    }

    fun getCurrentState(ctx: Context): String =
        Config(ctx).currentState.also {
            Log.d(TAG, "Current State requested: $it")
        }

    fun getLastResult(ctx: Context): String =
        Config(ctx).currentResult.also {
            Log.d(TAG, "Current last result requested: $it")
        }

    fun importContacts(
        ctx: ReactApplicationContext,
        time: Long,
        contactsAlreadyImported: Boolean,
        firebaseToken: String,
        userId: String,
        cloudFnUpdateContactURL: String
    ) {
        Log.d(
            TAG,
            "FIREBASELOG: Import contacts called. Required minimum wait time from las execution is ${time}ms"
        )
        val config = Config(ctx)
        // The user ID is stored before the auth check, so it is recorded even when the import
        // fails for lack of a signed-in user.
        config.userId = userId

        // With no signed-in user, the state is set to idle and the result to failed; no work is
        // enqueued and lastExecutionTime is left unchanged.
        if (FirebaseAuth.getInstance().currentUser == null) {
            Log.d(TAG, "FirebaseAuth: currentUser is null")
            config.currentState = STATE_IDLE
            config.currentResult = RESULT_FAILED
            return
        }

        val currentLastExecution = config.lastExecutionTime
        // Example: last execution at 1,000,000 ms and now 1,090,000 gives 90,000 elapsed; with
        // time 60,000 the import runs, but with 120,000 it does not. Equal values also skip the
        // import, since the test is strict.
        val elapsed = System.currentTimeMillis() - currentLastExecution

        if (elapsed > time) {
            Log.d(TAG, "Last execution ${elapsed}ms ago, running.")
            // KEEP with the fixed name "contactsImporter" drops this request while an earlier one
            // under that name is still unfinished.
            val work = WorkManager.getInstance().beginUniqueWork(
                "contactsImporter",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(ContactsImporterWorker::class.java)
                    .setInputData(
                        Data.Builder()
                            .putBoolean("contactsAlreadyImported", contactsAlreadyImported)
                            .putString("firebaseToken", firebaseToken)
                            .putString("userId", userId)
                            .putString("cloudFnUpdateContactURL", cloudFnUpdateContactURL)
                            .build()
                    )
                    .build()
            )
            work.enqueue()
            // CONTEXT is set only on this branch, after the work is handed to WorkManager.
            CONTEXT = ctx
        } else {
            // Inside the wait window only the state is reset; the last result and execution time
            // keep their previous values.
            config.currentState = STATE_IDLE
            Log.d(TAG, "Last execution ${elapsed}ms ago, not running.")
        }

    }

    fun sendUpdatedContacts(
        idMap: WritableMap,
        arrayLetters: WritableArray,
        ctx: ReactApplicationContext? = null
    ) {
        // The event payload is positional: index 0 is the ID map, index 1 the letters array.
        val params = WritableNativeArray().apply {
            pushMap(idMap)
            pushArray(arrayLetters)
        }
        // A live ctx takes precedence over the stored CONTEXT, which may belong to a reloaded
        // bundle. With both null, the update is not emitted.
        if (ctx != null) {
            // Make sure that this contact update is also sent to JS if possible.
            ctx.getJSModule(RCTNativeAppEventEmitter::class.java)?.emit(
                "onContactsUpdated",
                params
            )
        } else {
            CONTEXT?.getJSModule(RCTNativeAppEventEmitter::class.java)?.emit(
                "onContactsUpdated",
                params
            )
        }

    }
}
