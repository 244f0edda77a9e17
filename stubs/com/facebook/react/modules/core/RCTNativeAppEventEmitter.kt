// Stand-in for React Native's RCTNativeAppEventEmitter: the JavaScript module that receives native
// events. The host registers its own on the ReactApplicationContext.
package com.facebook.react.modules.core

fun interface RCTNativeAppEventEmitter {
    fun emit(appEventName: String, data: Any?)
}
