package com.prilevex

import android.provider.ContactsContract
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.RCTNativeAppEventEmitter
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.prilevex.android.AndroidNativeBridge
import com.prilevex.android.NativeAndroidDispatcherPKG
import com.prilevex.stubs.ContactsProvider
import com.prilevex.stubs.UpdateContactFunction
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Plays the React Native app around the module, for the tests and the example: the app's start
 * (WorkManager, the phone's contacts, the cloud function, a signed-in user, the module from its
 * package) and JavaScript, which calls the module on a thread of its own.
 */
class AppHost(contacts: List<String>, userId: String?, token: String = "token") : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()!!
    val cloudFunction = UpdateContactFunction(token)
    val module: AndroidNativeBridge
    private val jsThread = Executors.newSingleThreadExecutor()

    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()
        )
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        ContactsProvider.addContacts(app.contentResolver, contacts, System.currentTimeMillis())
        FirebaseAuth.getInstance().currentUser = userId?.let { FirebaseUser(it) }
        val reactContext = ReactApplicationContext(app)
        reactContext.jsModules[RCTNativeAppEventEmitter::class.java] = RCTNativeAppEventEmitter { name, data ->
            println("event $name: $data")
            events.add(data)
        }
        module = NativeAndroidDispatcherPKG().createNativeModules(reactContext).single() as AndroidNativeBridge
        events.clear()
    }

    fun <T> js(call: AndroidNativeBridge.() -> T): T = jsThread.submit(Callable { module.call() }).get()

    /** What a method hands its callback. */
    fun answer(call: AndroidNativeBridge.(Callback) -> Unit): Any? {
        var answer: Any? = null
        js { call { answer = it.single() } }
        return answer
    }

    fun awaitImport() {
        val workManager = WorkManager.getInstance(app)
        val deadline = System.currentTimeMillis() + 20_000
        while (workManager.getWorkInfosForUniqueWork("contactsImporter").get().let { it.isEmpty() || !it.all { work -> work.state.isFinished } }) {
            check(System.currentTimeMillis() < deadline) { "The import did not end" }
            Thread.sleep(20)
        }
    }

    override fun close() {
        cloudFunction.close()
        jsThread.shutdown()
    }

    companion object {
        /**
         * The data of each onContactsUpdated event. One list for all hosts: ContactManager keeps
         * the context of the latest import for the life of the process.
         */
        val events: MutableList<Any?> = CopyOnWriteArrayList()
    }
}
