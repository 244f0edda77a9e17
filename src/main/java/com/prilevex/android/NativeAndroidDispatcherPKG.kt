/*
 * Registers the contact bridge with React Native. The package supplies a single native module, an
 * AndroidNativeBridge built on the given context, and no view managers.
 */
package com.prilevex.android

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class NativeAndroidDispatcherPKG : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) : MutableList<NativeModule> {
        val modules = ArrayList<NativeModule>()

        // A new bridge instance is created each time React asks this package for modules, bound to
        // that context.
        modules.add(AndroidNativeBridge(reactContext))

        return modules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return Collections.emptyList()
    }
}
