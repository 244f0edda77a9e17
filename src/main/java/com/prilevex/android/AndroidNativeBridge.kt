/*
 * Exposes contact import and contact queries to React Native JavaScript as the native module
 * "NativeContactManager". Each @ReactMethod forwards to ContactManager or SendContactsManager with
 * the module's application context. Query methods hand their result back through a Callback
 * instead of a return value.
 */
package com.prilevex.android

import com.prilevex.nativemanager.ContactManager
import com.prilevex.nativemanager.SendContactsManager
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray

class AndroidNativeBridge(ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    override fun getName(): String {
        return "NativeContactManager"
    }

    @ReactMethod
    fun getCurrentState(cb: Callback) {
        cb.invoke(ContactManager.getCurrentState(reactApplicationContext))
    }

    @ReactMethod
    fun getLastResult(cb: Callback) {
        cb.invoke(ContactManager.getLastResult(reactApplicationContext))
    }

    @ReactMethod
    fun getLastError(cb: Callback) {
        cb.invoke("")
    }

    @ReactMethod
    fun importContacts(
        time: Double,
        contactsAlreadyImported: Boolean,
        firebaseToken: String,
        userId: String,
        cloudFnUpdateContactURL: String
    ) {
        // JavaScript numbers arrive as Double, so toLong drops any fractional part before the
        // value is passed on; for example, 1500.7 becomes 1500.
        ContactManager.importContacts(
            reactApplicationContext,
            time.toLong(),
            contactsAlreadyImported,
            firebaseToken,
            userId,
            cloudFnUpdateContactURL
        )
    }

    @ReactMethod
    fun updateContactsJS(userId: String) {
        SendContactsManager.sendContacts(reactApplicationContext, userId)
    }

    @ReactMethod
    fun getNewOrUpdatedContacts(clearCurrentList: Boolean, cb: Callback) {
        // The list is read before the optional clear, so the callback still gets the entries that
        // existed at this call even when clearCurrentList is true.
        val array = ContactManager.getNewOrUpdatedContacts(reactApplicationContext)

        if (clearCurrentList)
            ContactManager.clearNewOrUpdatedContacts(reactApplicationContext)

        // The strings are copied one by one into a WritableNativeArray, an array type the React
        // bridge can pass to JavaScript.
        val result = WritableNativeArray()
        for (s in array)
            result.pushString(s)

        cb.invoke(result)
    }
}
