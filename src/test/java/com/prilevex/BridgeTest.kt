/*
 * Checks the module as React Native sees it: its name, that its package has no views, and what its
 * callback methods answer before any import has run.
 */
package com.prilevex

import com.prilevex.android.NativeAndroidDispatcherPKG
import com.prilevex.nativemanager.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * A new host for each test, with no phone contacts and a signed-in user.
     */
    private val host = AppHost(emptyList(), "user")

    @After
    fun close() = host.close()

    @Test
    fun registersTheModuleAndNoViews() {
        assertEquals("NativeContactManager", host.module.getName())
        assertEquals(0, NativeAndroidDispatcherPKG().createViewManagers(host.module.reactApplicationContext).size)
    }

    @Test
    fun answersTheImportStatusOfAFreshInstall() {
        // With no import run yet, the state is IDLE and the result SUCCESS, with an empty error.
        assertEquals("IDLE", host.answer { getCurrentState(it) })
        assertEquals("SUCCESS", host.answer { getLastResult(it) })
        assertEquals("", host.answer { getLastError(it) })
    }

    @Test
    fun handsTheNewOrUpdatedContactsThenClearsThem() {
        Config(host.app).newOrUpdatedContacts = arrayOf("a", "b")
        assertEquals(listOf("a", "b"), host.answer { getNewOrUpdatedContacts(false, it) })
        assertEquals(listOf("a", "b"), host.answer { getNewOrUpdatedContacts(true, it) })
        // The earlier call with true handed the list and then cleared it, so this call gets
        // nothing. A call with false only reads the list.
        assertEquals(emptyList<String>(), host.answer { getNewOrUpdatedContacts(false, it) })
    }
}
